/*
 * Builds display names for outbound HTTP calls from raw URL strings and from URI and URL objects.
 * The resolve methods first ask an optional hotspot script for a name and fall back to the
 * built-in builders when there is no script or it throws. simplifyUrl edits the text directly,
 * while uriName and urlName assemble scheme, host, port and path from parsed parts, so none of the
 * built-in names keeps a query or port 80 or 443.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.scripts.HttpClientHotspotScript;

import java.net.URI;
import java.net.URL;
import java.util.regex.Pattern;

public class UrlNames {
    private static final Pattern DEFAULT_PORT = Pattern.compile("^((?:[^/]*//)?[^/]*?):(?:80|443)(?=/|$)");

    /**
     * A script name takes precedence. If the script throws, it falls back to simplifyUrl, and the
     * trace is printed only when user script debugging is on.
     */
    static String resolveName(String description, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(AgentInstance.current(), description);
            } catch (Throwable t) {
                if (ProbeSettings.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }

        return simplifyUrl(description);
    }

    // Drops the query string, any user info in front of the host and a default port, as uriName does
    public static String simplifyUrl(String description) {
        int atIndex = description.indexOf('@');
        int paramsIndex = description.indexOf('?');
        int end = paramsIndex == -1 ? description.length() : paramsIndex;
        // An '@' after '?' belongs to the query, not to user info.
        if (paramsIndex != -1 && atIndex > paramsIndex) {
            atIndex = -1;
        }
        String simple = description.substring(0, end);
        // Any failure while cutting out user info leaves simple as the query-less text, which
        // still goes through the port pattern.
        try {
            if (atIndex > -1) {
                int slashIndex;
                int startIndex;
                int protocolIndex = description.indexOf("://");
                if (protocolIndex == -1) {
                    startIndex = 0;
                } else {
                    startIndex = protocolIndex + 3;
                }

                // The search starts after "://" so the scheme's own slashes are not taken as the
                // start of the path.
                slashIndex = description.indexOf('/', startIndex);

                // The '@' counts as user info only when no path slash comes before it; an '@'
                // inside the path is kept.
                if (slashIndex == -1 || slashIndex > atIndex) {
                    // Without a scheme the name is simply everything after the '@' up to the
                    // query.
                    simple = protocolIndex == -1 ? description.substring(atIndex + 1, end) : (new StringBuilder())
                                    .append(description, 0, protocolIndex)
                                    .append("://")
                                    .append(description, atIndex + 1, end).toString();
                }
            }
        } catch (Throwable ignored) {
        }

        return DEFAULT_PORT.matcher(simple).replaceFirst("$1");
    }

    public static String uriName(URI uri) {
        StringBuilder description = new StringBuilder();
        String scheme = uri.getScheme();
        if (scheme != null) {
            description.append(scheme).append("://");
        }

        String host = uri.getHost();
        if (host != null) {
            description.append(host);
        }

        int port = uri.getPort();
        // -1 means the URI names no port; 80 and 443 are dropped whatever the scheme, matching
        // DEFAULT_PORT.
        if (port != -1 && port != 80 && port != 443) {
            description.append(":").append(port);
        }

        String path = uri.getPath();
        if (path != null && path.length() > 0) {
            // Adding the slash keeps host and path from running together when the path is
            // relative.
            if (!path.startsWith("/")) {
                description.append("/");
            }

            description.append(path);
        }

        return description.toString();
    }

    /**
     * Built the same way as uriName. getPath excludes the query, so the name never contains one.
     */
    public static String urlName(URL url) {
        StringBuilder verbose = new StringBuilder();
        String scheme = url.getProtocol();
        if (scheme != null) {
            verbose.append(scheme).append("://");
        }

        String host = url.getHost();
        if (host != null) {
          verbose.append(host);
        }

        // URL.getPort gives -1 when no port is written, so a protocol's default port is never
        // appended here.
        int port = url.getPort();
        if (port != -1 && port != 80 && port != 443) {
            verbose.append(":").append(port);
        }

        String file = url.getPath();
        if (file != null && file.length() > 0) {
            if (!file.startsWith("/")) {
                verbose.append("/");
            }

            verbose.append(file);
        }

        return verbose.toString();
    }

    /**
     * Same fallback as resolveName, but the default name comes from uriName.
     */
    static String resolveUriName(URI uri, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                // The script sees the full uri.toString(), query included, though the fallback
                // name has none.
                return script.getName(AgentInstance.current(), uri.toString());
            } catch (Throwable t) {
                if (ProbeSettings.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }

        return uriName(uri);
    }

    /**
     * The script sees the raw string s, while the fallback name is built from uri.
     */
    static String resolveStringUriName(String s, URI uri, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(AgentInstance.current(), s);
            } catch (Throwable t) {
                if (ProbeSettings.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }

        return uriName(uri);
    }

    /**
     * Like resolveStringUriName, but the fallback is built by urlName from the parsed URL.
     */
    static String resolveStringUrlName(String s, URL url, HttpClientHotspotScript script) {
        if (script != null) {
            try {
                return script.getName(AgentInstance.current(), s);
            } catch (Throwable t) {
                if (ProbeSettings.isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }

        return urlName(url);
    }
}
