/*
 * Part of the stand-in server: the web-cache domain. Each folder of the package directory (system
 * property standin.webres.dir, default src/main/assets/webcache) is one web-resource package;
 * the server lists them for a platform and serves each as a zip, or as a tar.xz when the list was
 * asked with format=xz.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class WebResPackages {

    private final StandInServer server;

    WebResPackages(StandInServer server) {
        this.server = server;
    }

    private static File packageDir() {
        return new File(System.getProperty("standin.webres.dir", "src/main/assets/webcache"));
    }

    /** GET api/webres/packages?platform=...[&format=xz] */
    void list(HttpExchange exchange) throws IOException {
        StandInServer.Request request = server.read(exchange);
        boolean xz = "xz".equals(request.params.get("format"));
        JsonArray packages = new JsonArray();
        File[] dirs = packageDir().listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                String resId = dir.getName();
                String version = version(dir);
                JsonObject item = new JsonObject();
                item.addProperty("resId", resId);
                item.addProperty("version", version);
                item.addProperty("fullUrl", server.baseUrl() + "webres/download/" + resId + "/" + version + (xz ? ".tar.xz" : ".zip"));
                item.addProperty("md5", Catalogue.md5(xz ? tarXz(dir) : zip(dir)));
                item.addProperty("appId", resId.split("_")[0]);
                item.addProperty("preload", true);
                packages.add(item);
            }
        }
        StandInServer.envelope(exchange, 200, 200, "ok", packages);
    }

    /** GET webres/download/<resId>/<version>.zip or .tar.xz */
    void download(HttpExchange exchange) throws IOException {
        server.read(exchange);
        String[] parts = exchange.getRequestURI().getPath().substring("/webres/download/".length()).split("/");
        File dir = new File(packageDir(), parts[0]);
        if (parts.length != 2 || !dir.isDirectory()) {
            StandInServer.send(exchange, 404, "text/plain", "no such package".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean xz = parts[1].endsWith(".tar.xz");
        StandInServer.send(exchange, 200, "application/octet-stream", xz ? tarXz(dir) : zip(dir));
    }

    private static List<File> files(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(files(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    private static String relative(File dir, File file) {
        return dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The package's version: a hash over its file names and contents. */
    private static String version(File dir) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (File file : files(dir)) {
            all.write(relative(dir, file).getBytes(StandardCharsets.UTF_8));
            all.write(Files.readAllBytes(file.toPath()));
        }
        return Catalogue.md5(all.toByteArray()).substring(0, 12);
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files(dir)) {
                ZipEntry entry = new ZipEntry(relative(dir, file));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] tarXz(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZOutputStream(bytes, new LZMA2Options()))) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (File file : files(dir)) {
                TarArchiveEntry entry = new TarArchiveEntry(relative(dir, file));
                entry.setSize(file.length());
                entry.setModTime(0);
                tar.putArchiveEntry(entry);
                tar.write(Files.readAllBytes(file.toPath()));
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }
}
