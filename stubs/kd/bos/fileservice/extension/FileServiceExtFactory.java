// Stand-in for the host platform's file service extension factory.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    public static FileServiceExt getAttachFileServiceExt() {
        return new FileServiceExt();
    }
}
