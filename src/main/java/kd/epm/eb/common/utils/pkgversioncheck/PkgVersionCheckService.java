/*
 * Singleton that tests whether a class name resolves with this class's class loader.
 */
package kd.epm.eb.common.utils.pkgversioncheck;

/**
 * 检查运行环境中的包是否含有某个类
 */
public class PkgVersionCheckService {

    private static final PkgVersionCheckService INSTANCE = new PkgVersionCheckService();

    public static PkgVersionCheckService getInstance() {
        return INSTANCE;
    }

    public boolean hasClass(String className) {
        try {
            // initialize=false keeps static initializers from running; a LinkageError also counts
            // as the class being absent.
            Class.forName(className, false, PkgVersionCheckService.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
