// Stand-in for the host platform's file service factory: the attachment files sit in the folder
// named by the system property kd.fileservice.root (default: <java.io.tmpdir>/kd-fileservice).
package kd.bos.fileservice;

import java.nio.file.Path;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(Path.of(System.getProperty("kd.fileservice.root",
                Path.of(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString())));
    }
}
