package com.priritor.atlasplugins.samlsso.configuration.loader;

import com.priritor.atlasplugins.samlsso.servlet.SupportInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class SupportInfoLoader {

    private final static Logger logger = LoggerFactory.getLogger(SupportInfoLoader.class);
    private final static Map<Integer, Class<? extends VersionedSupportInfo>> supportInfoClasses = new HashMap<Integer, Class<? extends VersionedSupportInfo>>() {{
        put(1, V1SupportInfo.class);
        put(2, V2SupportInfo.class);
        put(3, V3SupportInfo.class);
        put(4, V4SupportInfo.class);
        put(5, SupportInfo.class);
        put(5, V5SupportInfo.class);
        put(6, SupportInfo.class);
    }};


    public static class SupportInfoVersion implements VersionedSupportInfo{
        public ConfigurationDataLoader.ConfigurationDataVersion configurationData;

        @Override
        public int getConfigurationVersion() {
            return configurationData.version;
        }

        @Override
        public VersionedSupportInfo migrateToNewerModelVersion() {
            return null;
        }
    }

    public SupportInfo load(InputStream inputStream, int version) {

        if (!supportInfoClasses.containsKey(version)) {
            logger.error("Could not load support info. Invalid support info version.");
            return null;
        }

        Class<? extends VersionedSupportInfo> supportInfoClass = supportInfoClasses.get(version);
        VersionedSupportInfo parsedSupportInfo = JAXB.unmarshal(ConfigurationDataLoader.secureSource(new InputSource(inputStream)), supportInfoClass);

        return migrateToLatestVersion(parsedSupportInfo);
    }

    private SupportInfo migrateToLatestVersion(VersionedSupportInfo supportInfo) {

        return (SupportInfo)migrate(supportInfo);
    }

    /**
     * @param supportInfo support info data
     * @return migrated support info
     */
    private VersionedSupportInfo migrate(VersionedSupportInfo supportInfo) {

        VersionedSupportInfo migratedSupportInfo = supportInfo.migrateToNewerModelVersion();
        if (migratedSupportInfo == null) {
            // support info has now been migrated to latest model version
            return supportInfo;
        }

        return migrate(migratedSupportInfo);
    }

}
