/*
 * Binds the "sfs" properties for the file storage service and checks them once Spring has set
 * them. afterPropertiesSet picks an upload directory when none is configured, creates it, and
 * requires it to be a writable directory. It then keeps an absolute, normalized copy in dirPath,
 * which SfsController resolves every stored file against. Startup fails if the sign secret is
 * empty or still the built-in default, and all timeouts are in seconds.
 */
package jmms.plugins.sfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import leap.lang.Strings;
import leap.lang.path.Paths;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("sfs")
public class SfsConfig implements InitializingBean {

    /**
     * afterPropertiesSet compares the configured secret with this value and throws if they match,
     * so sfs.signSecret must be set to something else for the application to start.
     */
    private static final String DEFAULT_SIGN_SECRET     = "__sfs_sign_secret_need_to_change__";

    protected String                   dir;
    /**
     * SfsController uses this as the maxSize of both of its waiting-commit maps.
     */
    protected int                      maxWaitingCommits       = 10240;      //the max waiting commits, 10k
    protected int                      waitingCommitExpires    = 30;         //the expires of waiting commits, 30s
    protected int                      signExpires             = 30;         //sign expires, 30s
    protected boolean                  fileLastAccessEnabled   = true;       //update file last modified when downloading or not
    protected String                   signSecret              = DEFAULT_SIGN_SECRET; //token secret

    /**
     * Stays null until afterPropertiesSet runs; SfsController reads it on every upload and
     * download.
     */
    private Path                       dirPath;

    public Path getDirPath() {
        return dirPath;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public int getMaxWaitingCommits() {
        return maxWaitingCommits;
    }

    public void setMaxWaitingCommits(int maxWaitingCommits) {
        this.maxWaitingCommits = maxWaitingCommits;
    }

    public int getWaitingCommitExpires() {
        return waitingCommitExpires;
    }

    public void setWaitingCommitExpires(int waitingCommitExpires) {
        this.waitingCommitExpires = waitingCommitExpires;
    }

    public int getSignExpires() {
        return signExpires;
    }

    public void setSignExpires(int signExpires) {
        this.signExpires = signExpires;
    }

    public boolean isFileLastAccessEnabled() {
        return fileLastAccessEnabled;
    }

    public void setFileLastAccessEnabled(boolean fileLastAccessEnabled) {
        this.fileLastAccessEnabled = fileLastAccessEnabled;
    }

    public String getSignSecret() {
        return signSecret;
    }

    public void setSignSecret(String signSecret) {
        this.signSecret = signSecret;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if(Strings.isEmpty(dir)){
            // The choice is relative to the working directory: when both ./target and ./src exist,
            // files go to ./target/upload, otherwise to ./upload/.
            if(new File("./target").isDirectory() && new File("./src/").isDirectory()){
                dir = "./target/upload";
            }else{
                dir = "./upload/";
            }
        }

        File file = new File(dir);

        // createDirectories also creates missing parents; if the path already exists as a plain
        // file, this is skipped and the isDirectory check below fails instead.
        if(!file.exists()){
            Files.createDirectories(file.toPath());
        }

        if(!file.isDirectory()){
            throw new IllegalStateException("Path '" + dir + "' must be a directory");
        }

        if(!file.canWrite()){
            throw new IllegalStateException("Path '" + dir + "' must be writable");
        }

        this.dir = Paths.suffixWithoutSlash(dir);
        // Absolute and normalized so the controller can strip its length as a prefix from upload
        // paths and test resolved download paths with startsWith.
        this.dirPath = java.nio.file.Paths.get(dir).toAbsolutePath().normalize();

        // These checks run after the directory is created, so a bad secret still leaves the
        // directory on disk.
        if(Strings.isEmpty(signSecret)){
            throw new IllegalStateException("The property 'sfs.signSecret' must be configured");
        }

        if(signSecret.equals(DEFAULT_SIGN_SECRET)) {
            throw new IllegalStateException("Don't use default sign secret, change it by config property 'sfs.signSecret'");
        }

    }
}
