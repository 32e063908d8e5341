// Stand-in host's installed plugin (for Atlassian's Plugin): a key and the version of its descriptor. The one this host
// runs is read from the atlassian-plugin.xml on the classpath.
package host.common;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;

public class HostPlugin implements Plugin {

    private static HostPlugin installed;

    private final String key;
    private final PluginInformation pluginInformation;

    public HostPlugin(String key, String version) {
        this.key = key;
        this.pluginInformation = new PluginInformation(version);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    /** The plugin whose atlassian-plugin.xml is on the classpath. */
    public static synchronized HostPlugin installed() {
        if (installed == null) {
            Element descriptor = descriptor();
            NodeList versions = descriptor.getElementsByTagName("version");
            installed = new HostPlugin(descriptor.getAttribute("key"),
                    versions.getLength() > 0 ? versions.item(0).getTextContent().trim() : null);
        }
        return installed;
    }

    public static Element descriptor() {
        try (InputStream in = HostPlugin.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml not on the classpath");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Reading atlassian-plugin.xml failed", e);
        }
    }
}
