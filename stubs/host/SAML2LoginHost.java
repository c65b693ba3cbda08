/*
 * Stand-in for the application server that hosts the service provider's login module; it is the
 * README's example. It builds a LoginContext with the in-memory CallbackHandler over a request
 * given on the command line and prints the principal, the SLOInfo of a logout message, or the
 * reason the login failed.
 */
package host;

import com.sap.engine.lib.security.http.InMemoryHttpCallbackHandler;
import com.sap.security.saml2.sp.sso.SAML2LoginModule;
import com.sap.security.saml2.sp.sso.SLOInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Usage: SAML2LoginHost METHOD URL [NAME=VALUE ...]; without arguments, each line of the standard
 * input is such a request, all in one process. The name-value pairs are the form parameters of a
 * POST; a GET carries its query in the URL. The JAAS configuration entry is "SAML2".
 */
public class SAML2LoginHost
{
    public static void main(String[] args) throws IOException
    {
        if (args.length > 0) {
            System.exit(login(args) ? 0 : 1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() > 0) {
                login(line.trim().split("\\s+"));
            }
        }
    }

    /**
     * Logs in over the request and prints the principal, the SLOInfo or the reason of the failure.
     */
    private static boolean login(String[] request) throws UnsupportedEncodingException
    {
        StringBuilder form = new StringBuilder();
        for (int i = 2; i < request.length; i++) {
            int eq = request[i].indexOf('=');
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(request[i].substring(0, eq), "UTF-8"))
                    .append('=').append(URLEncoder.encode(request[i].substring(eq + 1), "UTF-8"));
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        CallbackHandler handler = new InMemoryHttpCallbackHandler(request[0], request[1], headers,
                form.toString().getBytes(StandardCharsets.UTF_8));
        Subject subject = new Subject();
        try {
            new LoginContext("SAML2", subject, handler).login();
        } catch (LoginException e) {
            System.out.println("Login failed: " + e.getMessage());
            return false;
        }
        for (SLOInfo info : subject.getPublicCredentials(SLOInfo.class)) {
            System.out.println("Validated " + info);
        }
        for (Principal principal : subject.getPrincipals()) {
            System.out.println("Logged in " + principal);
        }
        return true;
    }

    /**
     * The host's part of the JAAS configuration: takes the SLOInfo that the SAML2 login module left
     * in the shared state and hands it to the host in the Subject's public credentials.
     */
    public static class SLOInfoReceiver implements LoginModule
    {
        private Subject subject;

        private Map<String, ?> sharedState;

        private SLOInfo info;

        public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
                Map<String, ?> options)
        {
            this.subject = subject;
            this.sharedState = sharedState;
        }

        public boolean login()
        {
            info = (SLOInfo) sharedState.get(SAML2LoginModule.SLO_INFO_KEY);
            return info != null;
        }

        public boolean commit()
        {
            if (info != null) {
                subject.getPublicCredentials().add(info);
            }
            return info != null;
        }

        public boolean abort()
        {
            info = null;
            return true;
        }

        public boolean logout()
        {
            subject.getPublicCredentials().remove(info);
            return true;
        }
    }
}
