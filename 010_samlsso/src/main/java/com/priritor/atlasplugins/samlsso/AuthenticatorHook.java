package com.priritor.atlasplugins.samlsso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthenticatorHook {
	public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse,String userid) throws AuthenticatorHookException;
}
