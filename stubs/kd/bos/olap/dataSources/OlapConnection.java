// Stand-in for the host OLAP server's connection.
// Names the catalog and the cube that commands run against; it must be open while they run.
package kd.bos.olap.dataSources;

public class OlapConnection {

    private final String catalog;
    private final String cube;
    private boolean open;

    public OlapConnection(String catalog, String cube) {
        this.catalog = catalog;
        this.cube = cube;
    }

    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public String getCube() {
        return cube;
    }

    @Override
    public String toString() {
        return catalog + "/" + cube;
    }
}
