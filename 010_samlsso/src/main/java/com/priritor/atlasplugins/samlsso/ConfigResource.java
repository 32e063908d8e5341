package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.opensaml.xml.security.x509.X509Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class ConfigResource
{
    private final UserManager userManager;
    private final TransactionTemplate transactionTemplate;
    private final SamlSsoComponent samlSsoComponent;

    public ConfigResource(UserManager userManager, PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate,ApplicationProperties applicationProperties, SamlSsoComponent samlSsoComponent)
    {
    	this.samlSsoComponent=samlSsoComponent;
        this.userManager = userManager;
        this.transactionTemplate = transactionTemplate;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response get(@Context HttpServletRequest request)
    {
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey()))
        {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        final CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        
        final LicenseCheckResult licenseStatus=samlSsoComponent.checkLicense();

        return Response.ok(transactionTemplate.execute(new TransactionCallback<Config>() {
            public Config doInTransaction() {
                Config config = new Config();
                config.setIdpcertificate(samlSsoComponent.getIdpCertificate());
                config.setDefaultredirecturl(samlSsoComponent.getDefaultRedirectUrl());
                config.setLoginpageurl(samlSsoComponent.getLoginPageUrl());
                config.setIdpurl(samlSsoComponent.getIdpUrl());
                config.setSetloginurl(samlSsoComponent.isRedirectLogin());
                config.setRelaystateparametername(samlSsoComponent.getRelayStateParameterName());
                config.setOmitrequestedauthncontext(samlSsoComponent.isOmitRequestedAuthnContext());
                config.setJiraGroups(samlSsoComponent.getGroupsToAddUserTo());
                config.setLicenseString(samlSsoComponent.getLicenseString());
                config.setLicensed(licenseStatus.isLicensed());
                config.setLicenseMessage(licenseStatus.getMessage());
                config.setEnableUserForLogin(samlSsoComponent.isEnableUserForLogin());
                config.setUseridTransformationRegex(samlSsoComponent.getUseridTransformationRegex());
                config.setUseridTransformationReplacement(samlSsoComponent.getUseridTransformationReplacement());
                config.setRedirectWithPOST(samlSsoComponent.isRedirectWithPOST());
                return config;
            }
        })).cacheControl(cacheControl).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response put (final Config config, @Context HttpServletRequest request)
    {
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey()))
        {
            return Response.status(Status.UNAUTHORIZED).build();
        }
                
        // Make sure the decoded cert is non-zero length
        String idpcertificate=config.getIdpcertificate()==null?null:config.getIdpcertificate().trim();
        if(idpcertificate!=null && idpcertificate.length()>0){
        	try {
				Collection<X509Certificate> certs=X509Util.decodeCertificate(idpcertificate.getBytes());
				if(!certs.iterator().hasNext()){
					return Response.status(Status.NOT_ACCEPTABLE).build();
				}
			} catch (CertificateException e) {
				logger.error("CERT",e);
				return Response.status(Status.NOT_ACCEPTABLE).build();
			}	
        }
        
        transactionTemplate.execute(new TransactionCallback<Config>() {
            public Config doInTransaction() {
            	
            	samlSsoComponent.setIdpUrl(config.getIdpurl());
            	samlSsoComponent.setEnableUserForLogin(config.isEnableUserForLogin());
            	samlSsoComponent.setLoginPageUrl(config.getLoginpageurl());
            	samlSsoComponent.setDefaultRedirectUrl(config.getDefaultredirecturl());
            	samlSsoComponent.setIdpCertificate(config.getIdpcertificate());
            	samlSsoComponent.setRedirectLogin(config.isSetloginurl());
            	samlSsoComponent.setRelayStateParameterName(config.getRelaystateparametername());
            	samlSsoComponent.setOmitRequestedAuthnContext(config.isOmitrequestedauthncontext());
            	samlSsoComponent.setGroupsToAddUserTo(config.getJiraGroups());
            	samlSsoComponent.setLicenseString(config.getLicenseString());
            	samlSsoComponent.setUseridTransformationRegex(config.getUseridTransformationRegex());
            	samlSsoComponent.setUseridTransformationReplacement(config.getUseridTransformationReplacement());
            	samlSsoComponent.setRedirectWithPOST(config.isRedirectWithPOST());
                return null;
            }
        });

        return Response.noContent().build();
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Config
    {
        @XmlElement private String idpurl;
        @XmlElement private String defaultredirecturl;
        @XmlElement private String idpcertificate;
        @XmlElement private String loginpageurl;
        @XmlElement private boolean setloginurl=true;
        @XmlElement private boolean omitrequestedauthncontext=false;
        @XmlElement private boolean enableUserForLogin=false;
        @XmlElement private boolean redirectWithPOST=false;
        @XmlElement private String relaystateparametername;
        @XmlElement private String jiraGroups=null;
        @XmlElement private String licenseString=null;
        @XmlElement private String useridTransformationRegex=null;
        @XmlElement private String useridTransformationReplacement=null;
        
        
        
        private String decodedidpcertificate;
        private String licenseMessage;
        private boolean licensed;

		public String getIdpurl() {
			return idpurl;
		}

		public void setIdpurl(String idpurl) {
			this.idpurl = idpurl;
		}

		public String getDefaultredirecturl() {
			return defaultredirecturl;
		}
		
		public void setDefaultredirecturl(String defaultredirecturl) {
			this.defaultredirecturl = defaultredirecturl;
		}
		
		public String getIdpcertificate() {
			return idpcertificate;
		}
		
		public String getLoginpageurl() {
			return loginpageurl;
		}
		
		public void setLoginpageurl(String loginpageurl) {
			this.loginpageurl = loginpageurl;
		}
		
		public String getLicenseString() {
			return licenseString;
		}
		
		public void setLicenseString(String licenseString) {
			this.licenseString = licenseString;
		}
		
		public void setIdpcertificate(String idpcertificate) {
			this.idpcertificate = idpcertificate;
			if(idpcertificate==null || idpcertificate.length()==0){
				decodedidpcertificate="No Certificate specified";
			}else{
				try {
					Collection<X509Certificate> certs=X509Util.decodeCertificate(idpcertificate.getBytes());
					decodedidpcertificate=certs.iterator().next().toString();
				} catch (Exception e) {
					decodedidpcertificate="unreadeable certificate!";
				}
			}
		}
		
		public boolean isSetloginurl() {
			return setloginurl;
		}
		
		public void setSetloginurl(boolean setlogin) {
			this.setloginurl = setlogin;
		}
		
		public boolean isEnableUserForLogin() {
			return enableUserForLogin;
		}
		
		public void setEnableUserForLogin(boolean enableUserForLogin) {
			this.enableUserForLogin = enableUserForLogin;
		}
		
		public boolean isRedirectWithPOST() {
			return redirectWithPOST;
		}
		
		public void setRedirectWithPOST(boolean redirectWithPOST) {
			this.redirectWithPOST = redirectWithPOST;
		}

		public boolean isOmitrequestedauthncontext() {
			return omitrequestedauthncontext;
		}
		
		public void setOmitrequestedauthncontext(boolean omitrequestedauthncontext) {
			this.omitrequestedauthncontext = omitrequestedauthncontext;
		}
		
		public String getRelaystateparametername() {
			return relaystateparametername;
		}
		
		public void setRelaystateparametername(String relaystateparametername) {
			this.relaystateparametername = relaystateparametername;
		}
		
		public String getJiraGroups() {
			return jiraGroups;
		}
		
		public void setJiraGroups(String jiraGroups) {
			this.jiraGroups = jiraGroups;
		}

		public String getUseridTransformationRegex() {
			return useridTransformationRegex;
		}

		public void setUseridTransformationRegex(String useridTransformationRegex) {
			this.useridTransformationRegex = useridTransformationRegex;
		}

		public String getUseridTransformationReplacement() {
			return useridTransformationReplacement;
		}

		public void setUseridTransformationReplacement(
				String useridTransformationReplacement) {
			this.useridTransformationReplacement = useridTransformationReplacement;
		}

		@XmlElement
		public String getDecodedidpcertificate() {
			return decodedidpcertificate;
		}

		@XmlElement
		public String getLicenseMessage() {
			return licenseMessage;
		}
		
		public void setLicenseMessage(String licenseMessage) {
			this.licenseMessage = licenseMessage;
		}

		@XmlElement
		public boolean isLicensed() {
			return licensed;
		}

		public void setLicensed(boolean licensed) {
			this.licensed = licensed;
		}
        
        

    }

    private static Logger logger = LoggerFactory.getLogger(ConfigResource.class);

}
