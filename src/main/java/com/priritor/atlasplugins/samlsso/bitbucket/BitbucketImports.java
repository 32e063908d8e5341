/*
 * Declares a @BitbucketImport of PermissionService so the component scanner imports that host
 * service; the constructor keeps no reference and the class has no behaviour.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import jakarta.inject.Inject;

@BitbucketComponent
public class BitbucketImports {

	@Inject
	public BitbucketImports(@BitbucketImport PermissionService permissionService) {}

}
