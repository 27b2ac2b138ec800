// Stand-in for the host platform's grid control: its key, view, page rows and paging state.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public abstract class AbstractGrid {

    private final String key;
    private final IFormView view;
    private final GridState entryState = new GridState();
    private int pageRow = 100;

    protected AbstractGrid(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public int getPageRow() {
        return pageRow;
    }

    public GridState getEntryState() {
        return entryState;
    }

    public static class GridState {

        public Integer getPageRows() {
            return null;
        }
    }
}
