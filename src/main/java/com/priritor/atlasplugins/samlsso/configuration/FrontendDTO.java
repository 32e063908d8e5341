/*
 * Carries everything the configuration front end needs in one object serialized through its
 * fields: the configuration, its validation result, license status, and flags for read-only mode
 * and the detected authenticator. Two nested holders go with it. SelectionLists holds the option
 * sets for the form's choices, and DefaultValues holds the values fields can fall back to. The
 * constructor creates both holders, and FrontendDTOFactory fills in the rest. Unknown JSON
 * properties are ignored when reading, and null fields are still written out.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.Utils;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.ALWAYS)
@SuppressWarnings({"unused", "PublicField"})
public class FrontendDTO {

	// A non-static inner class, so each instance belongs to an enclosing FrontendDTO; every field
	// starts null until FrontendDTOFactory.create assigns it.
	public class SelectionLists {
		/**
		 * FrontendDTOFactory fills this map and the three below it with each enum constant's name
		 * as both key and value.
		 */
		public Map<String, String>  bindingList;
		public Map<String, String>  logoutBindingList;
		public Map<String, String>  authenticationAttributeList;
		public Map<String, String>  nameIdFormatList;
		public Map<String, String>  contactTypes;
		/**
		 * Keyed by display text and valued by the enum constant name, unlike the name-to-name maps
		 * above.
		 */
		public Map<String, String>  idpSelectionMethods;
		/** displayName -> directoryId */
		public Map<String, Long>    directoryList;
		/** groupname */
		public List<String>         groupNames;
		/** e.g., department */
		public List<String>         additionalAttributeNames;
		/**
		 * Names of the tracker status constants, in the order values() returns them.
		 */
		public List<String>         authenticationTrackerStatuses;
		public List<String>         authenticationTrackerSamlStatuses;
		/**
		 * Like idpSelectionMethods: the display text is the key and the constant name is the
		 * value.
		 */
		public Map<String, String>  overrideLoggedOutUrlMethods;
		public List<String>         authnContextComparisonTypes;
	}

	// Holds built-in values set by field initializers. FrontendDTOFactory.create then overwrites
	// defaultIdpConfiguration, forceSsoURLs, nonSsoUrls and entityId, so only the remaining
	// initializers reach the front end unchanged.
	public class DefaultValues {
		public IdpConfiguration defaultIdpConfiguration;
		public String      relayStateParameterName     = "RelayState";
		/**
		 * Template for the failure page, using $ variables and #if blocks. The tracker id, the
		 * unauthorized user id, a message and an expandable stack trace each appear only when
		 * their variable is set.
		 */
		public String      errorPageTemplate           = "<html>\n <head>\n  <title>SAML Single Sign On failed</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n     <section class=\"aui-page-panel-content\">\n      <h1>SAML Single Sign On failed</h1>\n      <div>Please contact your administrator       #if($tracker) and provide the tracker-id <b>$tracker</b> #end      or log in at the <a href=\"$loginurl\">login page</a>.</div>\n      #if($userid)\n       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n      #end\n      #if($message)\n       <div class=\"aui-message error\">$message</div>\n      #end\n      #if($stacktrace)\n      <a id=\"show-stacktrace-trigger\" data-replace-text=\"Hide Stack Trace\" class=\"aui-expander-trigger button\" aria-controls=\"stacktrace\">Show Stack Trace</a>\n      <div class=\"aui-expander-content\" id=\"stacktrace\">$stacktrace</div>\n      #end\n     </section>\n    </div>\n   </div>\n </body>\n</html>";
		/**
		 * Template for the already-logged-in page: a link back to $baseurl and a link to
		 * $logouturl.
		 */
		public String      loggedInPageTemplate        = "<html>\n <head>\n  <title>You are already logged in</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n      <strong>You are already logged in.</strong></p>\n      <p>\n       <a href=\"$baseurl\">Click here</a> to return to the dashboard. To log in as another user you have to <a href=\"$logouturl\">logout</a> first.\n      </p>\n     </div>\n    </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>";
		/**
		 * Template for the logged-out page. It shows a password-login link only when $loginurl is
		 * set, always a link to $ssourl, and one message box per entry of $messages, styled by
		 * that entry's messageType.
		 */
		public String      loggedOutPageTemplate       = "<html>\n <head>\n  <title>You are logged out now</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n      <strong>You are logged out now</strong></p>\n      #if($loginurl)      <p>\n       <a href=\"$loginurl\">Login with username and password</a>\n      </p>\n      #end\n      <p>\n       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n      </p>\n     </div>\n       #foreach( $message in $messages )\n       <div class=\"aui-message ${message.messageType}\">\n         <span class=\"aui-icon icon-${message.messageType}\"></span>\n         <p>${message.message}</p>\n       </div>\n    #end\n    </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>";
		/**
		 * Template for choosing an identity provider. When $idpSelected is set, a script opens
		 * $selectedUrl after 3000 ms unless the user clicks anywhere first. It also lists a link
		 * for every entry of $idps.
		 */
		public String      idpSelectionPageTemplate    = "<html>\n <head>\n  <title>Select Identity Provider</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <h1>Select your Identity Provider</h1>\n     #if($idpSelected)\n      <p>Select or wait 3 seconds to use $selectedName <span class=\"aui-icon aui-icon-wait\"></span></p>\n        <script>\n          var timeout = setTimeout(\"location.href = '$selectedUrl';\", 3000);\n          window.onclick= function () { clearTimeout(timeout); } \n        </script>\n      #end\n      #foreach($idp in $idps)\n      <p>\n        <a href=\"$idp.ssoUrl\">$idp.name</a> $idp.description\n      </p>\n      #end\n      #if($loginurl)      <p>\n       <a href=\"$loginurl\">Login with username and password</a>\n      </p>\n      #end\n     </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>";
		/**
		 * Template for choosing an identity provider by email address. It starts by turning off
		 * HTML escaping, so $emailDomainMap is written raw into the script as a JavaScript value.
		 * It loads the idpByEmailResources resource instead of the plain resources.
		 */
		public String      idpByEmailPageTemplate      = "#disable_html_escaping()\n<html>\n  <head>\n  <title>Enter your Email Address</title> \n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:idpByEmailResources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n\t<script type=\"text/javascript\">\n\t  var emailDomains = $emailDomainMap;\n\t  var ssoURL = \"$ssourl\";\n\t</script>\n\t</head>\n\t<body class=\"aui-layout aui-theme-default page-type-message\">\n\t  <section id=\"content\" role=\"main\"> \n\t    <div class=\"aui-page-panel\">\n         <div class=\"aui-page-panel-inner\">\n           <section class=\"aui-page-panel-content\">\n             <h1>Single Sign On</h1>\n             <form class=\"aui top-label\" id=\"emailAddressForm\" >\n               <div class=\"field-group\">\n                 <label for=\"emailAddressField\">Enter your email address</label>\n                 <input type=\"text\" class=\"text\" id=\"emailAddressField\" name=\"emailAddressField\">\n                 <div class=\"description\">\n                   <div id=\"notFound\"   >No SSO destination found for this address</div>\n                   <div id=\"redirecting\"><span class=\"aui-icon aui-icon-wait\"></span>Redirecting...</div>\n                 </div>\n               </div>\n               #if($loginurl)\n               <p><a href=\"$loginurl\">Login with username and password</a></p>\n               #end\n             </form>\n           </section> \n         </div>\n       </div>\n     </section>\n\t</body>\n</html>";
		public String      defaultRedirectUrl          = "/";
		/**
		 * Starts as an empty mutable list; FrontendDTOFactory.create replaces it with
		 * getNonSsoUrls().
		 */
		public List<String> nonSsoUrls                  = new ArrayList<String>();
		/**
		 * Built from a single fixed string through Utils.splitString; create() leaves this value
		 * in place.
		 */
		public List<String> nonSsoUserAgents            = Utils.splitString("Jakarta Commons-HttpClient");
		public List<String> forceSsoURLs                = new ArrayList<String>();
		/**
		 * Instruction text rather than a usable entity id; create() replaces it with the
		 * configured default entity id.
		 */
		public String      entityId                    = "set this to BaseUrl/plugins/servlet/samlssso";
		/**
		 * Counted in hours, while the cleanup interval below is counted in minutes.
		 */
		public int         trackerStorageHours         = 48;
		public int         trackerCleanupIntervalInMinutes = 60;
		public int         responseIdStorageIntervalInHours = 48;
	}


	// The configuration data being shown; never null when built by FrontendDTOFactory, which
	// rejects null.
	public ConfigurationData config;
	public SelectionLists   selectionLists;
	public DefaultValues    defaults;
	// Result of validating config itself, so any errors refer to the data in this object.
	public ValidationResult validation;
	// The license check result converted to a map for serialization.
	public Map<String, Object> licenseStatus;
	public boolean readOnlyMode;
	public boolean crowdAuthenticator;
	public boolean denyPasswordAuthenticator;
	public String authenticatorClass;

	// Creates both holders so the factory can assign into them directly. config, validation and
	// licenseStatus stay null until assigned, and the explicit false and null values match Java's
	// own defaults.
	public FrontendDTO() {
		selectionLists = new SelectionLists();
		defaults       = new DefaultValues();
		readOnlyMode   = false;
		crowdAuthenticator       = false;
		denyPasswordAuthenticator = false;
		authenticatorClass = null;
	}

}
