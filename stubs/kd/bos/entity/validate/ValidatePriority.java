// Stand-in for the host platform's validator order: First runs ahead of the others.
package kd.bos.entity.validate;

public enum ValidatePriority {
    First,
    Default
}
