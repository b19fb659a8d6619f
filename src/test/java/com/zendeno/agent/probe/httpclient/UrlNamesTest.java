/*
 * Checks the naming rules of UrlNames: names lose the query, fragment, user info and default port,
 * a script's name is used as given, a null from the script gives null, and a script that throws
 * falls back to the plain name.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UrlNamesTest {
    @Test
    void namesDropQueryUserInfoAndDefaultPorts() throws Exception {
        assertEquals("http://h:8080/a", UrlNames.simplifyUrl("http://u:p@h:8080/a?x=1"));
        // An "@" in the query is not user info, so host and path stay.
        assertEquals("http://h/a", UrlNames.simplifyUrl("http://h/a?mail=a@b"));
        // Without a scheme the user info is still cut at "@".
        assertEquals("h/a", UrlNames.simplifyUrl("u@h/a"));
        assertEquals("http://h/a/b", UrlNames.uriName(new URI("http://u@h:80/a/b?x#f")));
        assertEquals("https://h:8443/a", UrlNames.uriName(new URI("https://h:8443/a")));
        assertEquals("https://h/a", UrlNames.urlName(new URL("https://u:p@h:443/a?x=1")));
        // With no script the name comes from the string: the query goes, and the non-default port
        // 9 stays.
        assertEquals("http://h:9/a", UrlNames.resolveStringUrlName("http://h:9/a?x", new URL("http://h:9/a?x"), null));
    }

    @Test
    void stringNamesDropDefaultPorts() {
        assertEquals("http://shop.test/a", UrlNames.simplifyUrl("http://u:p@shop.test:80/a?x=1"));
        assertEquals("https://h", UrlNames.simplifyUrl("https://h:443"));
        // Port 4430 is no default port, and ":80" in the path is no port, so nothing is removed.
        assertEquals("http://h:4430/a:80", UrlNames.simplifyUrl("http://h:4430/a:80"));
    }

    @Test
    void scriptNamesOrDropsAndFailureFallsBack() throws Exception {
        HttpClientHotspotScript script = new HttpClientHotspotScript() {
            public String getName(AgentInstance agent, String url) {
                if (url.contains("fail")) {
                    throw new IllegalStateException(url);
                }
                return url.contains("drop") ? null : "named " + url;
            }
        };
        assertEquals("named http://h/a?x", UrlNames.resolveName("http://h/a?x", script));
        assertNull(UrlNames.resolveUriName(new URI("http://h/drop"), script));
        // The script throws for "fail", so the plain name is used, without port 80 and the query.
        assertEquals("http://h/fail", UrlNames.resolveStringUriName("http://h:80/fail?x", new URI("http://h:80/fail?x"), script));
    }
}
