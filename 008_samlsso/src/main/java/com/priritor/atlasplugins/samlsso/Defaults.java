/*
 * Holds the fixed fallback values and names shared by the plugin: two HTML page templates with
 * $-placeholders and #if blocks, the servlet paths for login and logout, the prefix for stored
 * settings, and the default lists of exempt user agents and destinations. PluginConfiguration
 * returns these constants whenever the matching setting is unset.
 */
package com.priritor.atlasplugins.samlsso;

public abstract class Defaults {

	/**
	 * Error page template. The $userid, $message and $stacktrace blocks each sit inside #if, so
	 * each appears only when its value is supplied. $loginurl is referenced unconditionally.
	 */
	final public static String DEFAULT_ERRORPAGETEMPLATE="<html>\n"+
			" <head>\n"+
			"  <title>SAML Single Sign On failed</title>\n"+
			"  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"+
			"  <meta name=\"decorator\" content=\"atl.general\">\n"+
			" </head>\n"+
			"  <body class=\"aui-page-focused aui-page-medium\" >\n"+
			"   <div class=\"aui-page-panel\">\n"+
			"    <div class=\"aui-page-panel-inner\">\n"+
			"     <section class=\"aui-page-panel-content\">\n"+
			"      <h1>SAML Single Sign On failed</h1>\n"+
			"      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n"+
			"      #if($userid)\n"+
			"       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n"+
			"      #end\n"+
			"      #if($message)\n"+
			"       <div class=\"aui-message error\">$message</div>\n"+
			"      #end\n"+
			"      #if($stacktrace)\n"+
			"      <a id=\"show-stacktrace-trigger\" data-replace-text=\"Hide Stack Trace\" class=\"aui-expander-trigger button\" aria-controls=\"stacktrace\">Show Stack Trace</a>\n"+
			"      <div class=\"aui-expander-content\" id=\"stacktrace\">$stacktrace</div>\n"+
			"      #end\n"+
			"     </section>\n"+
			"    </div>\n"+
			"   </div>\n"+
			" </body>\n"+
			"</html>";
	/**
	 * Logged-out page. It offers $loginurl for username and password login and $ssourl for a fresh
	 * single sign on.
	 */
	final public static String DEFAULT_LOGGEDOUTPAGETEMPLATE="<html>\n"+
			" <head>\n"+
			"  <title>You are logged out now</title>\n"+
			"  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"+
			"  <meta name=\"decorator\" content=\"atl.general\">\n"+
			" </head>\n"+
			" <body class=\"aui-layout aui-theme-default page-type-message\" >\n"+
			"  <section id=\"content\" role=\"main\">\n"+
			"   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n"+
			"    <section class=\"aui-page-panel-content\">\n"+
			"     <div class=\"form-body\">\n"+
			"     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n"+
			"      <strong>You are logged out now</strong></p>\n"+
			"      <p>\n"+
			"       <a href=\"$loginurl\">Login again with username and password</a>\n"+
			"      </p>\n"+
			"      <p>\n"+
			"       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n"+
			"      </p>\n"+
			"     </div>\n"+
			"    </div>\n"+
			"   </section>\n"+
			"  </div>\n"+
			" </div>\n"+
			"</section>\n"+
			"</body>\n"+
			"</html>";
	final public static String SSO_LOGIN_URL="/plugins/servlet/samlsso";
	/**
	 * PluginConfiguration.setLogoutUrl clears a stored logout URL equal to this path, so this
	 * value never counts as a custom logout URL.
	 */
	final public static String SSO_LOGOUT_URL="/plugins/servlet/samlsso/logout";
	/**
	 * Prepended to every settings key; for example, idpUrl is stored as
	 * com.priritor.atlasplugins.samlsso:idpUrl. Changing the prefix hides every value already
	 * stored.
	 */
	final public static String SETTINGS_BASE="com.priritor.atlasplugins.samlsso:";
	final public static String DEFAULT_REDIRECT_URL="/";
	final public static String DEFAULT_RELAYSTATE_PARAMETER="RelayState";
	/**
	 * Passed to String.split, so it is read as a regular expression, and the resulting entries are
	 * not trimmed.
	 */
	final public static String LIST_SEPARATOR=",";
	final public static String NON_SSO_USER_AGENTS="Jakarta Commons-HttpClient";
	/**
	 * Splits into two entries on the comma; the first is the percent-encoded form of
	 * /plugins/servlet/applinks.
	 */
	final public static String NON_SSO_DESTINATIONS="%2Fplugins%2Fservlet%2Fapplinks,applicationlinks";
}
