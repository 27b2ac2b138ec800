// Stand-in for the host platform's attachment file service extension: maps a stored file id to
// the file's path in the attachment folder, where the stand-in keeps each file under its id.
package kd.bos.fileservice.extension;

public class FileServiceExt {

    public String getRealPath(String fileId) {
        return fileId;
    }
}
