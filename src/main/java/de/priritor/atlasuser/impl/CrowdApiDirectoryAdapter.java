package de.priritor.atlasuser.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.directory.AtlasDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The host's user directories, as its Crowd directory service lists them.
 */
@Component
public class CrowdApiDirectoryAdapter implements DirectoryAdapter {

    /** Directory attribute that marks a directory User Sync keeps */
    public static final String ATLASUSER_DIRECTORY_ATTRIBUTE = "de.priritor.atlasuser.directory";

    private final CrowdDirectoryService crowdDirectoryService;

    @Inject
    public CrowdApiDirectoryAdapter(@ComponentImport CrowdDirectoryService crowdDirectoryService) {
        this.crowdDirectoryService = crowdDirectoryService;
    }

    @Override
    public List<AtlasDirectory> getDirectories() {
        return crowdDirectoryService.findAllDirectories().stream()
                .map(directory -> new AtlasDirectory(directory.getId(), directory.getName(), directory.isActive(),
                        directory.getValue(ATLASUSER_DIRECTORY_ATTRIBUTE) != null,
                        directory.getAllowedOperations().contains(OperationType.CREATE_USER)))
                .collect(Collectors.toList());
    }

    /** Id, name, type, state and allowed operations of each directory, for the support zip */
    public Object getDirectoriesForSupportInformation() {
        return crowdDirectoryService.findAllDirectories().stream().map(directory -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", directory.getId());
            info.put("name", directory.getName());
            info.put("type", String.valueOf(directory.getType()));
            info.put("active", directory.isActive());
            info.put("allowedOperations", directory.getAllowedOperations());
            return info;
        }).collect(Collectors.toList());
    }
}
