/*
 * Holds the fixed defaults for a SAML single sign-on plugin. These are Velocity-style page
 * templates for the error, logged-out, logged-in, provider-selection and email-lookup pages and
 * for a provider-button fragment, plus servlet paths, a settings-key prefix, redirect and
 * relay-state defaults, and comma-separated lists of user agents, destinations and forbidden
 * redirect substrings. The class keeps no state, and other code reads its public static final
 * constants directly. Each template expects the rendering code to put its variables, such as
 * $loginurl, $ssourl or $message, into the context. A reference that is unset inside an #if block
 * just hides that block.
 */
package com.priritor.atlasplugins.samlsso;

import java.util.List;

/**
 * Declared abstract with no abstract members, so it cannot be instantiated directly and serves
 * only as a holder of constants.
 */
public abstract class Defaults {

	/**
	 * Error page that pulls in the plugin's "resources" web resource through
	 * $pluginproperties.pluginkey. The userid, message and stack-trace blocks each render only
	 * when their variable is set. The expander trigger's aria-controls value must stay equal to
	 * the div id "stacktrace", or the show/hide toggle no longer finds its content.
	 */
	public static final String DEFAULT_ERRORPAGETEMPLATE = "" + "<html>\n" + " <head>\n"
			+ "  <title>SAML Single Sign On failed</title>\n"
			+ "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"
			+ "  <meta name=\"decorator\" content=\"atl.general\">\n" + " </head>\n"
			+ "  <body class=\"aui-page-focused aui-page-medium\" >\n" + "   <div class=\"aui-page-panel\">\n"
			+ "    <div class=\"aui-page-panel-inner\">\n" + "     <section class=\"aui-page-panel-content\">\n"
			+ "      <h1>SAML Single Sign On failed</h1>\n"
			+ "      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n"
			+ "      #if($userid)\n"
			+ "       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n"
			+ "      #end\n" + "      #if($message)\n"
			+ "       <div class=\"aui-message error\">$message</div>\n" + "      #end\n"
			+ "      #if($stacktrace)\n"
			+ "      <a id=\"show-stacktrace-trigger\" data-replace-text=\"Hide Stack Trace\" class=\"aui-expander-trigger button\" aria-controls=\"stacktrace\">Show Stack Trace</a>\n"
			+ "      <div class=\"aui-expander-content\" id=\"stacktrace\">$stacktrace</div>\n"
			+ "      #end\n" + "     </section>\n" + "    </div>\n" + "   </div>\n" + " </body>\n" + "</html>";

	/**
	 * Offers two ways back in, $loginurl for password login and $ssourl for single sign-on.
	 * Neither is inside an #if, so both must be supplied or the raw reference text is shown.
	 */
	public static final String DEFAULT_LOGGEDOUTPAGETEMPLATE = "" + "<html>\n" + " <head>\n"
			+ "  <title>You are logged out now</title>\n"
			+ "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"
			+ "  <meta name=\"decorator\" content=\"atl.general\">\n" + " </head>\n"
			+ " <body class=\"aui-layout aui-theme-default page-type-message\" >\n"
			+ "  <section id=\"content\" role=\"main\">\n"
			+ "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n"
			+ "    <section class=\"aui-page-panel-content\">\n" + "     <div class=\"form-body\">\n"
			+ "     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n"
			+ "      <strong>You are logged out now</strong></p>\n" + "      <p>\n"
			+ "       <a href=\"$loginurl\">Login again with username and password</a>\n" + "      </p>\n"
			+ "      <p>\n" + "       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n" + "      </p>\n"
			+ "     </div>\n" + "    </div>\n" + "   </section>\n" + "  </div>\n" + " </div>\n" + "</section>\n"
			+ "</body>\n" + "</html>";

	/**
	 * When $idpSelected is true, the script sends the browser to $selectedUrl after 3000 ms unless
	 * any click in the window clears the timer first. Each element of $idps must expose ssoUrl,
	 * name and description. $selectedUrl is placed inside a single-quoted JavaScript string.
	 */
	public static final String DEFAULT_IDPSELECTIONPAGETEMPLATE = "" + "<html>\n" + " <head>\n"
			+ "  <title>Select Identity Provider</title>\n"
			+ "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"
			+ "  <meta name=\"decorator\" content=\"atl.general\">\n" + " </head>\n"
			+ " <body class=\"aui-layout aui-theme-default page-type-message\" >\n"
			+ "  <section id=\"content\" role=\"main\">\n"
			+ "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n"
			+ "    <section class=\"aui-page-panel-content\">\n" + "     <div class=\"form-body\">\n"
			+ "     <h1>What kind of user are you?</h1>\n" + "     #if($idpSelected)\n"
			+ "      <p>Select or wait 3 seconds to use $selectedName <span class=\"aui-icon aui-icon-wait\"></span></p>\n"
			+ "        <script>\n" + "          var timeout = setTimeout(\"location.href = '$selectedUrl';\", 3000);\n"
			+ "          window.onclick= function () { clearTimeout(timeout); } \n" + "        </script>\n"
			+ "      #end\n" + "      #foreach($idp in $idps)\n" + "      <p>\n"
			+ "        <a href=\"$idp.ssoUrl\">$idp.name</a> $idp.description\n" + "      </p>\n" + "      #end\n"
			+ "      <p>\n" + "       <a href=\"$loginurl\">Login with username and password</a>\n" + "      </p>\n"
			+ "     </div>\n" + "   </section>\n" + "  </div>\n" + " </div>\n" + "</section>\n" + "</body>\n" + "</html>";

	/**
	 * The logout path below extends this login path with "/logout".
	 */
	public static final String SSO_LOGIN_URL = "/plugins/servlet/samlsso";
	public static final String SSO_LOGOUT_URL = "/plugins/servlet/samlsso/logout";
	/**
	 * Prefix for stored setting keys; the trailing colon separates it from the key name appended
	 * after it.
	 */
	public static final String SETTINGS_BASE = "com.priritor.atlasplugins.samlsso:";
	public static final String DEFAULT_REDIRECT_URL = "/";
	/**
	 * Default name of the request parameter that carries the relay state.
	 */
	public static final String DEFAULT_RELAYSTATE_PARAMETER = "RelayState";
	/**
	 * Separator for the list-valued settings, such as the two defaults that follow.
	 */
	public static final String LIST_SEPARATOR = ",";
	public static final String NON_SSO_USER_AGENTS = "Jakarta Commons-HttpClient";
	/**
	 * The first entry is the percent-encoded form of "/plugins/servlet/applinks"; the comma splits
	 * the two entries.
	 */
	public static final String NON_SSO_DESTINATIONS = "%2Fplugins%2Fservlet%2Fapplinks,applicationlinks";

	/**
	 * Needs $baseurl for the dashboard link and $logouturl for the logout link.
	 */
	public static final String DEFAULT_LOGGEDINPAGETEMPLATE = "<html>\n <head>\n  <title>You are already logged in</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n      <strong>You are already logged in.</strong></p>\n      <p>\n       <a href=\"$baseurl\">Click here</a> to return to the dashboard. To log in as another user you have to <a href=\"$logouturl\">logout</a> first.\n      </p>\n     </div>\n    </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>";

	/**
	 * Same layout as the main error page but with no userid or stack-trace blocks; only $message
	 * is shown when set.
	 */
	public static final String DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE = "<html>\n <head>\n  <title>SAML Single Sign On failed</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n     <section class=\"aui-page-panel-content\">\n      <h1>SAML Single Sign On failed</h1>\n      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n      #if($message)\n       <div class=\"aui-message error\">$message</div>\n      #end\n     </section>\n    </div>\n   </div>\n </body>\n</html>";

	/**
	 * Starts with #disable_html_escaping(), so $emailDomainMap and $pageScript are inserted
	 * unescaped. The map must therefore be a valid JavaScript object literal, and $ssourl lands in
	 * a double-quoted string. The element ids here are the ones the default script below looks up.
	 */
	public static final String DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE = "#disable_html_escaping()\n<html>\n  <head>\n  <title>Enter your Email Address</title> \n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:idpByEmailResources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n\t<script type=\"text/javascript\">\n\t  var emailDomains = $emailDomainMap;\n\t  var ssoURL = \"$ssourl\";\n\t</script>\n\t#if($pageScript)\n\t<script type=\"text/javascript\">$pageScript</script>\n\t#end\n\t</head>\n\t<body class=\"aui-layout aui-theme-default page-type-message\">\n\t  <section id=\"content\" role=\"main\"> \n\t    <div class=\"aui-page-panel\">\n         <div class=\"aui-page-panel-inner\">\n           <section class=\"aui-page-panel-content\">\n             <h1>Single Sign On</h1>\n             <form class=\"aui top-label\" id=\"emailAddressForm\" >\n               <div class=\"field-group\">\n                 <label for=\"emailAddressField\">Enter your email address</label>\n                 <input type=\"text\" class=\"text\" id=\"emailAddressField\" name=\"emailAddressField\">\n                 <div class=\"description\">\n                   <div id=\"notFound\"   >No SSO destination found for this address</div>\n                   <div id=\"redirecting\"><span class=\"aui-icon aui-icon-wait\"></span>Redirecting...</div>\n                 </div>\n               </div>\n               #if($loginurl)\n               <p><a href=\"$loginurl\">Login with username and password</a></p>\n               #end\n             </form>\n           </section> \n         </div>\n       </div>\n     </section>\n\t</body>\n</html>";

	/**
	 * On submit the script trims the input and ignores addresses without an '@' after the first
	 * character, since indexOf must be at least 1. It then fetches emailDomains.__emailDomainCheck
	 * plus the encoded address and treats a non-OK response as idpId -1. A result of idpId 2 turns
	 * an ssoURL containing "IDPID" into the same URL with "2" in that place; string replace
	 * changes only the first match. Returning false stops the normal form submission.
	 */
	public static final String DEFAULT_IDP_BY_EMAIL_JAVASCRIPT = "(function () {\n"
			+ "  function check() {\n"
			+ "    var address = document.getElementById('emailAddressField').value.trim();\n"
			+ "    document.getElementById('notFound').style.display = 'none';\n"
			+ "    if (address.indexOf('@') < 1) { return false; }\n"
			+ "    fetch(emailDomains.__emailDomainCheck + encodeURIComponent(address)).then(function (response) {\n"
			+ "      return response.ok ? response.json() : { idpId: -1 };\n"
			+ "    }).then(function (result) {\n"
			+ "      if (result.idpId >= 0) {\n"
			+ "        document.getElementById('redirecting').style.display = 'block';\n"
			+ "        location.href = ssoURL.replace('IDPID', result.idpId);\n"
			+ "      } else {\n"
			+ "        document.getElementById('notFound').style.display = 'block';\n"
			+ "      }\n"
			+ "    });\n"
			+ "    return false;\n"
			+ "  }\n"
			+ "  document.addEventListener('DOMContentLoaded', function () {\n"
			+ "    document.getElementById('notFound').style.display = 'none';\n"
			+ "    document.getElementById('redirecting').style.display = 'none';\n"
			+ "    document.getElementById('emailAddressForm').onsubmit = check;\n"
			+ "  });\n"
			+ "})();\n";

	/**
	 * Iterates $idpsByWeight. $!idp.description renders as empty when the description is null,
	 * while a null $idp.name would show as literal text.
	 */
	public static final String DEFAULT_IDP_BUTTONS_PAGETEMPLATE = "<div class=\"samlsso-idp-buttons\">\n"
			+ "  #foreach($idp in $idpsByWeight)\n"
			+ "  <a class=\"aui-button\" href=\"$idp.ssoUrl\" title=\"$!idp.description\">$idp.name</a>\n"
			+ "  #end\n"
			+ "</div>";

	/**
	 * List.of gives an immutable list. The percent escapes for backslash, '<', '>', carriage
	 * return and line feed are listed in both upper- and lower-case hex, so a case-sensitive
	 * substring test still catches either spelling.
	 */
	public static final List<String> DEFAULT_ILLEGAL_REDIRECT_STRINGS = List.of("javascript:", "data:", "vbscript:", "\\", "%5C",
			"%5c", "<", ">", "%3C", "%3c", "%0D", "%0d", "%0A", "%0a");

}
