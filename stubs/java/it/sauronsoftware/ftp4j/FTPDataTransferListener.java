package it.sauronsoftware.ftp4j;

/**
 * Stand-in for ftp4j's FTPDataTransferListener (it.sauronsoftware.ftp4j), which no registry serves:
 * the callbacks HomeActivity implements. The FTPClient stand-in reports an upload through them.
 */
public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
