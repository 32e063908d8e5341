package de.priritor.reconfigure.rest;

import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;
import de.priritor.reconfigure.api.ConfigurationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The configuration UI's back end: reads the frontend model, validates and saves the configuration of the plugin's
 * {@link ConfigurationService} for a ui path, and hands out its support information and analytics data.
 */
@Component
@Path("/reconfigure")
@Produces(MediaType.APPLICATION_JSON)
public class ConfigurationRestResource<C extends Configuration> {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationRestResource.class);

    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;

    @Autowired
    public ConfigurationRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker) {
        this.configurationService = configurationService;
        this.privilegeChecker = privilegeChecker;
    }

    /**
     * The frontend model: configuration, defaults, selection lists, backend state, licence and validation result.
     */
    @GET
    @Path("/{uiPath}")
    public Response getFrontendDTO(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, ConfigurationLoadFailedException {
        UserProfile userProfile = checkAccess(request, PrivilegeChecker.AccessMode.READ, uiPath);
        return noCache(configurationService.getFrontendDTO(request, userProfile, uiPath));
    }

    /**
     * Validates the given configuration without saving it.
     */
    @PUT
    @Path("/{uiPath}/validate")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validate(String json, @Context HttpServletRequest request, @PathParam("uiPath") String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, IOException {
        UserProfile userProfile = checkAccess(request, PrivilegeChecker.AccessMode.READ, uiPath);
        return noCache(configurationService.validate(readConfiguration(json, request, userProfile, uiPath), uiPath));
    }

    /**
     * Saves the given configuration if it is valid. Answers the saved configuration and the validation result, or
     * 400 with the validation result if the configuration is refused.
     */
    @PUT
    @Path("/{uiPath}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response save(String json, @Context HttpServletRequest request, @PathParam("uiPath") String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, IOException, ConfigurationSaveFailedException {
        UserProfile userProfile = checkAccess(request, PrivilegeChecker.AccessMode.WRITE, uiPath);
        C configuration = readConfiguration(json, request, userProfile, uiPath);
        ValidationResult validationResult = configurationService.validate(configuration, uiPath);
        if (!validationResult.isValid()) {
            logger.info("Configuration of {} not saved, it is invalid: {}", uiPath, validationResult);
            return Response.status(Response.Status.BAD_REQUEST).entity(validationResult).cacheControl(CC_NO_CACHE).build();
        }
        C saved = configurationService.update(configuration, validationResult, uiPath, userProfile);
        logger.info("Configuration of {} saved by {}", uiPath, userProfile.getUsername());
        Map<String, Object> answer = new HashMap<>();
        answer.put("config", saved);
        answer.put("validationResult", validationResult);
        return noCache(answer);
    }

    /**
     * Validates a fragment of the frontend state, e.g. a User Sync connector form, given by its path.
     */
    @PUT
    @Path("/{uiPath}/frontendstate")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateFrontendStateFragment(String json, @Context HttpServletRequest request,
                                                  @PathParam("uiPath") String uiPath,
                                                  @QueryParam("path") String frontendStatePath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, IOException {
        checkAccess(request, PrivilegeChecker.AccessMode.READ, uiPath);
        ValidationResult validationResult = configurationService.validateFrontendStateFragment(json, uiPath, frontendStatePath);
        return noCache(validationResult != null ? validationResult : ValidationResult.create());
    }

    /**
     * The support information, with the trackers of the comma-separated {@code idList}, as a download.
     */
    @GET
    @Path("/supportinformation/{uiPath}")
    public Response getSupportInformation(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath,
                                          @QueryParam("idList") String idList)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        UserProfile userProfile = checkAccess(request, PrivilegeChecker.AccessMode.READ, uiPath);
        List<String> trackerIds = idList == null || idList.isBlank() ? List.of() : Arrays.asList(idList.split("\\s*,\\s*"));
        Map<String, Object> supportInformation = new HashMap<>();
        supportInformation.put("pluginFamily", configurationService.getPluginFamily());
        supportInformation.put("created", System.currentTimeMillis());
        supportInformation = configurationService.getSupportInformation(request, userProfile, uiPath, supportInformation, trackerIds);
        return Response.ok(supportInformation)
                .header("Content-Disposition", "attachment; filename=\"" + configurationService.getPluginFamily() + "-supportinformation.json\"")
                .cacheControl(CC_NO_CACHE)
                .build();
    }

    /**
     * The analytics data to the level the administrator consented to.
     */
    @GET
    @Path("/analytics/{uiPath}")
    public Response getAnalyticsData(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException, ConfigurationLoadFailedException {
        checkAccess(request, PrivilegeChecker.AccessMode.READ, uiPath);
        return noCache(configurationService.getAnalyticsData(configurationService.getAnalyticsConsentLevel()));
    }

    private UserProfile checkAccess(HttpServletRequest request, PrivilegeChecker.AccessMode accessMode, String uiPath)
            throws InsufficientUserPrivilegeException, WebSudoRequiredException {
        UserProfile userProfile = privilegeChecker.checkPrivileges(request,
                configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), accessMode, uiPath));
        privilegeChecker.requireWebSudo(
                configurationService.isWebSudoRequired(accessMode, request, userProfile, uiPath), request, null);
        return userProfile;
    }

    /** Reads the JSON as the class of the service's current configuration; 400 with the parser's message if it can't. */
    @SuppressWarnings("unchecked")
    private C readConfiguration(String json, HttpServletRequest request, UserProfile userProfile, String uiPath) throws IOException {
        Class<C> type = (Class<C>) configurationService.getConfiguration(request, userProfile, uiPath).getClass();
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ValidationResult("Invalid configuration: " + e.getOriginalMessage(), null)).build());
        }
    }

    private static Response noCache(Object entity) {
        return Response.ok(entity).cacheControl(CC_NO_CACHE).build();
    }
}
