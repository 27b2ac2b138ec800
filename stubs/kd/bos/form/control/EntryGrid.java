// Stand-in for the host platform's entry grid, with its max page row.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends AbstractGrid {

    private String maxPageRow;

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getMaxPageRow() {
        return maxPageRow;
    }

    public void setMaxPageRow(String maxPageRow) {
        this.maxPageRow = maxPageRow;
    }
}
