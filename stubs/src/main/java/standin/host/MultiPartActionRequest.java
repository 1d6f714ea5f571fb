// Stands in for the host's multipart handling of action requests: webwork's MultiPartRequestWrapper over the parts
// Jetty parses (files into a temporary folder, other parts as parameters).
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;

import webwork.multipart.MultiPartRequest;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * webwork's wrapper takes a request that is itself a MultiPartRequest; the HttpServletRequest side of this one is
 * generated and hands every call to the original request.
 */
public abstract class MultiPartActionRequest extends MultiPartRequest implements HttpServletRequest {
    private final Map<String, List<String>> fields = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();
    private final Map<String, String> contentTypes = new HashMap<>();

    /** The request itself when it is not multipart, else webwork's wrapper over its parts. */
    public static HttpServletRequest wrap(HttpServletRequest request) throws IOException {
        if (!MultiPartRequest.isMultiPart(request)) {
            return request;
        }
        File dir = Files.createTempDirectory("upload").toFile();
        request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(dir.getPath()));
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(MultiPartActionRequest.class);
        enhancer.setCallback((MethodInterceptor) (obj, method, args, proxy) -> Modifier.isAbstract(method.getModifiers())
                ? method.invoke(request, args) : proxy.invokeSuper(obj, args));
        MultiPartActionRequest multi = (MultiPartActionRequest) enhancer.create();
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    try (InputStream in = part.getInputStream()) {
                        multi.fields.computeIfAbsent(part.getName(), k -> new ArrayList<>())
                                .add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } else if (!part.getSubmittedFileName().isEmpty()) {
                    File file = new File(dir, new File(part.getSubmittedFileName()).getName());
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    multi.files.put(part.getName(), file);
                    multi.fileNames.put(part.getName(), file.getName());
                    multi.contentTypes.put(part.getName(), part.getContentType());
                }
            }
        } catch (ServletException e) {
            throw new IOException(e);
        }
        // Parameters of the query string too.
        request.getParameterMap().forEach((k, v) -> multi.fields.computeIfAbsent(k, n -> new ArrayList<>(List.of(v))));
        return new MultiPartRequestWrapper(multi, dir.getPath(), Integer.MAX_VALUE);
    }

    @Override
    public Enumeration getParameterNames() {
        return Collections.enumeration(fields.keySet());
    }

    @Override
    public String getParameter(String name) {
        List<String> values = fields.get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public String[] getParameterValues(String name) {
        // A name sent both in the query string and as a form part yields only the part's values
        // here, because query parameters are added only for names no part used, whereas the
        // servlet API joins both sets with the query string values first.
        List<String> values = fields.get(name);
        return values == null ? null : values.toArray(new String[0]);
    }

    @Override
    public Enumeration getFileNames() {
        return Collections.enumeration(files.keySet());
    }

    @Override
    public String getFilesystemName(String name) {
        return fileNames.get(name);
    }

    @Override
    public String getContentType(String name) {
        return contentTypes.get(name);
    }

    @Override
    public File getFile(String name) {
        return files.get(name);
    }
}
