/*
 * Integration tests drive the sfs plug-in through the host start and MockMvc, covering upload
 * sign, byte upload, commit, download sign and download, plus start-up checks on settings. One
 * context, started before all tests on a store folder inside a temp directory and closed after
 * them, is shared through static fields, while some tests start and close contexts of their own.
 * The upload and downloadUrl helpers chain the endpoints in the order they need: sign, PUT the
 * bytes to the signed URL, commit by upload id, then sign a download for the committed id. Error
 * cases expect 400 or 404 with the message the plug-in answers.
 */
package jmms.plugins.sfs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.jayway.jsonpath.JsonPath;

import jmms.engine.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class SfsPluginTest {

    /**
     * A non-default secret is required, since a start with no secret fails on the default one.
     */
    static final String SECRET = "--sfs.signSecret=test-secret";

    @TempDir
    static Path tmp;

    static ConfigurableApplicationContext context;
    static SfsController                  controller;
    static MockMvc                        mvc;

    @BeforeAll
    static void start() {
        context = start("--sfs.dir=" + tmp.resolve("store"), SECRET);
        controller = context.getBean(SfsController.class);
        mvc = MockMvcBuilders.webAppContextSetup((WebApplicationContext) context).build();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Appends a free-port setting so several contexts can run at once, e.g. ("a", "b") becomes
     * ("a", "b", "--server.port=0").
     */
    static ConfigurableApplicationContext start(String... args) {
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = "--server.port=0";
        return Host.run(all);
    }

    /**
     * Fails the test unless the status is 200 and returns the body as text.
     */
    static String call(MockHttpServletRequestBuilder request, String json) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    static String upload(byte[] bytes) throws Exception {
        String sign = call(post("/$sfs/file/upload/sign"), "");
        String url = JsonPath.read(sign, "$.url");
        // The URL is relative, so it is joined after the /$sfs/ prefix below.
        assertThat(url).startsWith("file/upload?sign=");

        mvc.perform(put("/$sfs/" + url).contentType(MediaType.APPLICATION_OCTET_STREAM).content(bytes))
                .andExpect(status().isOk());

        // The commit must follow the PUT: committing an upload id with no bytes gives 400.
        String commit = call(post("/$sfs/file/upload/commit"), "{\"uploadId\":\"" + JsonPath.read(sign, "$.uploadId") + "\"}");
        // JsonPath may give an Integer or a Long, hence the cast through Number.
        assertThat(((Number) JsonPath.read(commit, "$.contentLength")).longValue()).isEqualTo(bytes.length);
        return JsonPath.read(commit, "$.id");
    }

    /**
     * Signs a download for the given JSON and turns the relative URL into a request path under
     * /$sfs/.
     */
    static String downloadUrl(String json) throws Exception {
        return "/$sfs/" + JsonPath.read(call(post("/$sfs/file/download/sign"), json), "$.url");
    }

    @Test
    void startPublishesEndpointUnlessConfigured(CapturedOutput output) {
        // With base path /api the published endpoint becomes api/$sfs, and a configured endpoint
        // of x is kept as bound, as nested maps.
        start("--sfs.dir=" + tmp.resolve("store"), SECRET, "--api.basePath=/api").close();
        start("--sfs.dir=" + tmp.resolve("store"), SECRET, "--api.web.service.ufs.endpoint=x").close();

        // The first entry is logged by the shared context started with default settings.
        assertThat(output).contains("Web settings: {service.ufs.endpoint=$sfs}",
                "Web settings: {service.ufs.endpoint=api/$sfs}",
                "Web settings: {service={ufs={endpoint=x}}}");
    }

    @Test
    void startStopsOnBadStorageSettings() throws Throwable {
        // A plain file, so using it as sfs.dir fails the directory check.
        Path file = Files.createFile(tmp.resolve("a-file"));

        assertThatThrownBy(() -> start("--sfs.dir=" + file, SECRET))
                .hasRootCauseMessage("Path '" + file + "' must be a directory");
        // An empty secret and an absent one fail differently: empty counts as not configured,
        // absent falls back to a default that start refuses.
        assertThatThrownBy(() -> start("--sfs.dir=" + tmp, "--sfs.signSecret="))
                .hasRootCauseMessage("The property 'sfs.signSecret' must be configured");
        assertThatThrownBy(() -> start("--sfs.dir=" + tmp))
                .hasRootCauseMessage("Don't use default sign secret, change it by config property 'sfs.signSecret'");
    }

    @Test
    void uploadStoresTheBytesUnderHourDirectory() throws Throwable {
        String id = upload("hello sfs".getBytes(UTF_8));

        String path = controller.decodeIdToFilePath(id);
        // Ids decode to a relative path of an eight-digit folder, a two-digit hour folder and a
        // file name.
        assertThat(path).matches("\\d{8}/\\d{2}/[^/]+");
        assertThat(tmp.resolve("store").resolve(path)).hasContent("hello sfs");
    }

    @Test
    void uploadRejectsBadSignAndUnknownOrRepeatedCommits() throws Throwable {
        mvc.perform(put("/$sfs/file/upload?sign=bad").content("x"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(startsWith("Invalid upload sign, ")));

        // Signed but never uploaded, so the commit is refused as invalid or expired.
        String uploadId = JsonPath.read(call(post("/$sfs/file/upload/sign"), ""), "$.uploadId");
        String commit = "{\"uploadId\":\"" + uploadId + "\"}";
        mvc.perform(post("/$sfs/file/upload/commit").contentType(MediaType.APPLICATION_JSON).content(commit))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Upload id '" + uploadId + "' invalid or expired"));

        // A blank upload id is refused too, with no message checked.
        mvc.perform(post("/$sfs/file/upload/commit").contentType(MediaType.APPLICATION_JSON).content("{\"uploadId\":\" \"}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void downloadAnswersTheBytesWithOverridesAndTouchesAccess() throws Throwable {
        String id = upload("download me".getBytes(UTF_8));

        // Sets a 60-second lifetime instead of sfs.signExpires and overrides Content-Disposition.
        String url = downloadUrl("{\"fileId\":\"" + id + "\",\"expires\":60,"
                + "\"responseHeaderOverrides\":{\"Content-Disposition\":\"attachment; filename=a.txt\"}}");
        mvc.perform(get(url))
                .andExpect(status().isOk())
                .andExpect(content().string("download me"))
                .andExpect(header().string("Content-Type", MediaType.APPLICATION_OCTET_STREAM_VALUE))
                .andExpect(header().longValue("Content-Length", 11))
                .andExpect(header().exists("Last-Modified"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=a.txt"));

        // A download leaves a sibling file with the ".access" suffix next to the stored bytes.
        assertThat(tmp.resolve("store").resolve(controller.decodeIdToFilePath(id) + ".access")).exists();
    }

    @Test
    void downloadRejectsBadSignMissingFileEscapingPathAndBlankId() throws Throwable {
        mvc.perform(get("/$sfs/file/download?sign=bad"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(startsWith("Invalid download sign, ")));

        // A well-formed id for a path that was never stored gives 404.
        String missing = controller.encodeFilePathToId("20260101/00/missing");
        mvc.perform(get(downloadUrl("{\"fileId\":\"" + missing + "\"}"))).andExpect(status().isNotFound());

        // A path climbing out of the store with ".." is refused with 400 even though its sign is
        // valid.
        String escaping = controller.encodeFilePathToId("../../a-file");
        mvc.perform(get(downloadUrl("{\"fileId\":\"" + escaping + "\"}")))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Invalid file id"));

        // An empty fileId fails the @NotBlank check on DownloadParams.
        mvc.perform(post("/$sfs/file/download/sign").contentType(MediaType.APPLICATION_JSON).content("{\"fileId\":\"\"}"))
                .andExpect(status().isBadRequest());
    }
}
