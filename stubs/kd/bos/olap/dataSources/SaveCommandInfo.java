// Stand-in for the host OLAP server's save command.
// Each written row holds the measures, then one member number per dimension; rows overwrite, or add
// to, the stored values.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {

    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private boolean increment;

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }
}
