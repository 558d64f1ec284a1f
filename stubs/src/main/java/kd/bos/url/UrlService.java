// Stand-in for the host platform's URL service.
package kd.bos.url;

public class UrlService {

    /** System property kd.url.domain, default http://localhost:8080. */
    public static String getDomainContextUrl() {
        return System.getProperty("kd.url.domain", "http://localhost:8080");
    }
}
