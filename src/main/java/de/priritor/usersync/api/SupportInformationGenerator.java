package de.priritor.usersync.api;

import java.util.List;

public interface SupportInformationGenerator {

    /** One entry per connector; with {@code sanitize}, secrets are left out. */
    List<ConnectorSupportInformation> generate(boolean sanitize);
}
