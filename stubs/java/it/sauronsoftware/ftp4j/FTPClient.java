package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ftp4j's FTPClient (it.sauronsoftware.ftp4j), which no registry serves: only the
 * members HomeActivity calls, handed on to Apache Commons Net's FTPClient (real FTP, passive mode,
 * the file type set with setType). A refused reply is thrown as an IOException.
 */
public class FTPClient {
    public static final int TYPE_BINARY = FTP.BINARY_FILE_TYPE;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private int type = TYPE_BINARY;

    public void setType(int type) {
        this.type = type;
    }

    public void connect(String host, int port) throws IOException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new IOException("FTP server refused the connection: " + ftp.getReplyString());
        }
    }

    public void login(String username, String password) throws IOException {
        if (!ftp.login(username, password)) {
            throw new IOException("FTP login failed: " + ftp.getReplyString());
        }
        // connect() resets these in Commons Net, so they are applied once logged in.
        ftp.setFileType(type);
        ftp.enterLocalPassiveMode();
    }

    public void changeDirectory(String path) throws IOException {
        if (!ftp.changeWorkingDirectory(path)) {
            throw new IOException("FTP cannot change to " + path + ": " + ftp.getReplyString());
        }
    }

    public void createDirectory(String path) throws IOException {
        if (!ftp.makeDirectory(path)) {
            throw new IOException("FTP cannot create " + path + ": " + ftp.getReplyString());
        }
    }

    /**
     * Stores the file under its own name in the current directory, telling the listener when the
     * transfer starts, each block sent, and whether it completed or failed.
     */
    public void upload(File file, final FTPDataTransferListener listener) throws IOException {
        InputStream in = new FileInputStream(file);
        ftp.setCopyStreamListener(new CopyStreamListener() {
            @Override
            public void bytesTransferred(CopyStreamEvent event) {
                listener.transferred(event.getBytesTransferred());
            }

            @Override
            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                listener.transferred(bytesTransferred);
            }
        });
        try {
            listener.started();
            if (!ftp.storeFile(file.getName(), in)) {
                throw new IOException("FTP upload failed: " + ftp.getReplyString());
            }
            listener.completed();
        } catch (IOException e) {
            listener.failed();
            throw e;
        } finally {
            ftp.setCopyStreamListener(null);
            in.close();
        }
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }
}
