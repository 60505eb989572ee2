/*
 * Serves a signed two-step upload and a signed download under /$sfs. uploadSign issues a token
 * holding a random upload id, and uploadFile checks that token and writes the raw request body
 * under an hourly directory. It then parks a FileInfo in uploadWaitingCommits under the upload id;
 * uploadCommit removes it and returns a file id encoded from the storage-relative path.
 * downloadSign signs the DownloadParams, and downloadFile verifies them, decodes the id back to a
 * path, keeps it inside the storage directory and streams the file. afterPropertiesSet must run
 * first, since it builds the signer and maps from SfsConfig.
 */
package jmms.plugins.sfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import leap.core.security.annotation.AllowAnonymous;
import leap.core.security.token.TokenVerifyException;
import leap.core.security.token.jwt.MacSigner;
import leap.lang.Beans;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.io.IO;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.util.ShortID;
import leap.lang.util.ShortUUID;
import leap.web.exception.BadRequestException;

import net.jodah.expiringmap.ExpiringMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/$sfs")
public class SfsController implements InitializingBean {

    private static final Log                       log             = LogFactory.get(SfsController.class);

    @Autowired
    protected SfsConfig                            config;
    /**
     * One MacSigner keyed by the configured secret signs and verifies both upload and download
     * tokens.
     */
    protected MacSigner                            signer;
    /**
     * Entries expire after waitingCommitExpires seconds and the map is bounded by
     * maxWaitingCommits, so a commit that comes too late finds nothing and gets a bad request.
     */
    protected ExpiringMap<String, FileInfo>        uploadWaitingCommits;
    protected ExpiringMap<String, FileInfo>        downloadWaitingCommits;

    @Override
    public void afterPropertiesSet() throws Exception {
        signer = new MacSigner(config.getSignSecret());
        uploadWaitingCommits = ExpiringMap.builder()
                .expiration(config.getWaitingCommitExpires(), TimeUnit.SECONDS)
                .maxSize(config.getMaxWaitingCommits())
                .build();
        downloadWaitingCommits = ExpiringMap.builder()
                .expiration(config.getWaitingCommitExpires(), TimeUnit.SECONDS)
                .maxSize(config.getMaxWaitingCommits())
                .build();
    }

    @PostMapping("/file/upload/sign")
    public UploadSignResult uploadSign(HttpServletRequest request) {
        String uploadId = ShortUUID.randomUUID();
        Map<String,Object> data = New.hashMap("uploadId", uploadId);

        // The token carries only the upload id and is valid for signExpires seconds; the returned
        // URL is relative to /$sfs.
        String sign = signer.sign(data, config.getSignExpires());
        String url = "file/upload?sign=" + sign;

        return new UploadSignResult(uploadId, url);
    }

    @PutMapping("/file/upload")
    @AllowAnonymous
    public ResponseEntity uploadFile(@Valid @RequestParam String sign, HttpServletRequest request) throws IOException {
        String uploadId;
        try {
            // The upload id from the verified token becomes the key of the pending commit;
            // uploading again with the same valid sign replaces the earlier entry.
            uploadId = (String) signer.verify(sign).get("uploadId");
        }catch (TokenVerifyException e) {
            log.info("Upload sign verify failed", e);
            return ResponseEntity.badRequest().body("Invalid upload sign, " + e.getMessage());
        }

        // Gives "yyyyMMdd/HH", so uploads are grouped into one directory per day and hour.
        String yyyyMMddHH = yyyyMMddHH();
        Path dir = config.getDirPath().resolve(yyyyMMddHH);

        if(!Files.exists(dir)){
            Files.createDirectories(dir);
        }

        String fileId = null;
        Path pathToSave = null;

        // Up to 10 short random ids are tried; each collision resets fileId to null so the check
        // below can tell that all attempts failed.
        for(int i=0;i<10;i++){
            fileId = ShortID.randomID();
            pathToSave = dir.resolve(fileId);

            if(!Files.exists(pathToSave)){
                break;
            }

            fileId = null;
        }

        if(null == fileId){
            // The longer UUID is used without an existence check; the "./" it adds survives in the
            // stored path until normalize() in downloadFile removes it.
            fileId = ShortUUID.randomUUID();
            pathToSave = dir.resolve("./"+fileId);
        }

        File fileToSave = pathToSave.toAbsolutePath().toFile();
        writeFile(request, fileToSave);

        FileInfo fileInfo = new FileInfo();
         fileInfo.setId(fileId);
         // Drops dirPath plus one separator and turns backslashes into '/', so
         // "<dir>/yyyyMMdd/HH/fileId" becomes "yyyyMMdd/HH/fileId", which has the two '/' that
         // decodeIdToFilePath requires.
         fileInfo.setPath(Strings.replace(pathToSave.toString().substring(config.getDirPath().toString().length() + 1), "\\", "/"));
         fileInfo.setContentLength(fileToSave.length());

        uploadWaitingCommits.put(uploadId, fileInfo);

        return ResponseEntity.ok().build();
    }

    @PostMapping("/file/upload/commit")
    public UploadCommitResult uploadCommit(@Valid @RequestBody UploadCommitParams params) throws Throwable {
        String uploadId = params.getUploadId();
        // remove makes the commit single-use: a second commit with the same upload id finds
        // nothing and fails.
        FileInfo fileInfo = uploadWaitingCommits.remove(uploadId);

        if(null == fileInfo) {
            throw new BadRequestException("Upload id '" + uploadId + "' invalid or expired");
        }

        UploadCommitResult result = new UploadCommitResult();

        // The id is reversible, so downloadSign callers pass it back as fileId and downloadFile
        // recovers the path from it.
        result.setId(encodeFilePathToId(fileInfo.getPath()));
        result.setContentLength(fileInfo.getContentLength());

        return result;
    }

    @PostMapping("/file/download/sign")
    public DownloadSignResult downloadSign(HttpServletRequest request, @RequestBody @Valid DownloadParams params) {
        // The whole DownloadParams, including fileId and any header overrides, becomes the token
        // payload; a per-request expires takes precedence over the configured default.
        Map<String,Object> data = Beans.toMap(params);
        String sign = signer.sign(data, null == params.getExpires() ? config.getSignExpires() : params.getExpires());
        String url = "file/download?sign=" + sign;

        return new DownloadSignResult(url);
    }

    @AllowAnonymous
    @GetMapping("/file/download")
    public ResponseEntity<InputStreamResource> downloadFile(@RequestParam String sign) throws Throwable {
        Map<String, Object> data;
        try {
            data = signer.verify(sign);
        }catch (TokenVerifyException e) {
            log.info("Download sign verify failed", e);
            throw new BadRequestException("Invalid download sign, " + e.getMessage());
        }

        // Rebuilds the parameters from the verified claims, so only signed values reach the rest
        // of the method.
        DownloadParams params = Converts.convert(data, DownloadParams.class);

        String  filePath = decodeIdToFilePath(params.getFileId());

        //the resolved file must stay inside the storage directory
        Path resolvedPath = config.getDirPath().resolve(filePath).normalize();
        if(!resolvedPath.startsWith(config.getDirPath())){
            throw new BadRequestException("Invalid file id");
        }

        // Past the check above, the file lies inside the storage directory, e.g. "../x" is
        // rejected once normalize() removes the "..".
        File file = resolvedPath.toFile();

        if(!file.exists()){
            return ResponseEntity.notFound().build();
        }

        // Records the access with a sibling ".access" file; the data file's own timestamps are
        // left unchanged.
        if(config.isFileLastAccessEnabled()){
            updateLastAccess(file);
        }

        ResponseEntity.BodyBuilder res = ResponseEntity.ok();

        // Overrides are added to the builder before the fixed headers below.
        if(null != params.getResponseHeaderOverrides()) {
            params.getResponseHeaderOverrides().forEach((name,value)->{
                res.header(name, value);
            });
        }

        res.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE)
                .contentLength(file.length())
                .lastModified(file.lastModified());


        // The FileInputStream opened here is handed to Spring to stream and is not closed in this
        // method.
        return res.body(new InputStreamResource(new FileInputStream(file)));
    }

    /**
     * Copies the whole request body into the file through a channel transfer, truncating any
     * existing file; the request stream is closed in finally even when opening the file fails.
     */
    protected void writeFile(HttpServletRequest request, File file) throws IOException {
        InputStream is = request.getInputStream();

        try{
            ReadableByteChannel in = Channels.newChannel(is);
            try(FileOutputStream out = new FileOutputStream(file)){
                out.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
            }
        }finally {
            IO.close(is);
        }
    }

    protected void updateLastAccess(File f) {
        File lastAccessFile = new File(f.getAbsolutePath() + ".access");
        if (!lastAccessFile.exists()) {
            try {
                try(FileOutputStream out = new FileOutputStream(lastAccessFile)){
                    lastAccessFile.setLastModified(System.currentTimeMillis());
                }
            }catch (Exception e){
                log.error("touch file error:" + lastAccessFile.getAbsolutePath());
            }
        }else{
            try {
                lastAccessFile.setLastModified(System.currentTimeMillis());
            } catch (Exception e) {
                log.error("touch file error:" + lastAccessFile.getAbsolutePath());
            }
        }
    }

    //inverts every byte of the path before base64 encoding
    protected String encodeFilePathToId(String path) throws Throwable {
        byte[] bytes = Strings.getBytesUtf8(path);

        // Flipping all eight bits is its own inverse, so decodeIdToFilePath runs the same loop to
        // undo it; for example '/' (0x2F) becomes 0xD0.
        for(int i=0; i<bytes.length; i++) {
            bytes[i] ^= 0xffffffff;
        }

        return Base64.getEncoder().encodeToString(bytes);
    }

    protected String decodeIdToFilePath(String encoded) throws Throwable {
        // Malformed Base64 makes the decoder throw IllegalArgumentException before any check
        // below.
        byte[] bytes = Base64.getDecoder().decode(encoded);

        for(int i=0;i<bytes.length;i++){
            bytes[i] ^= 0xffffffff;
        }

        String path = Strings.newStringUtf8(bytes);

        // Requires at least the day and hour levels, as in "yyyyMMdd/HH/fileId".
        if(Strings.count(path, '/') < 2){
            throw new BadRequestException("Invalid file id");
        }

        return path;
    }

    protected static String yyyyMMdd() {
        LocalDate date = LocalDate.now();

        // Month and day are zero-padded to two digits, e.g. month 3 becomes "03".
        String MM = date.getMonthValue() < 10 ? "0" + String.valueOf(date.getMonthValue()) : String.valueOf(date.getMonthValue());
        String dd = date.getDayOfMonth() < 10 ? "0" + String.valueOf(date.getDayOfMonth()) : String.valueOf(date.getDayOfMonth());

        return String.valueOf(date.getYear()) + MM + dd;
    }

    protected static String yyyyMMddHH(){
        // Uses the system default time zone; hour 9 becomes "09", and the '/' makes day and hour
        // two directory levels.
        int hour = LocalTime.now().getHour();
        String HH = hour < 10 ? "0" + hour : String.valueOf(hour);
        return yyyyMMdd() + "/" + HH;
    }


    /**
     * Holds a stored upload's id, its storage-relative path using '/' separators and its byte
     * length while it waits for commit.
     */
    protected static final class FileInfo {

        protected String id;
        protected String path;
        protected long contentLength;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getContentLength() {
            return contentLength;
        }

        public void setContentLength(long contentLength) {
            this.contentLength = contentLength;
        }
    }

}
