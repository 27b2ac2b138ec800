/*
 * Mutable, serializable bean with an id, number, name, content and default flag, filled through
 * setters. Every field stays null, or false for the flag, until its setter is called.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;

/**
 * A template style of a model: its number, name and the style content the designer applies.
 */
public class TemplateStylePojo implements Serializable {

    private Long id;

    private String number;

    private String name;

    private String content;

    /**
     * Starts false and changes only through setDefault.
     */
    private boolean isDefault;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The getter isDefault and the setter setDefault follow bean naming for a boolean property
     * called default.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
