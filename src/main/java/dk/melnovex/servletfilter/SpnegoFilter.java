/*
 * Acts as a servlet filter that lets a request through when its session already holds an
 * authenticated user, and otherwise runs HTTP Negotiate or Basic authentication based on the
 * Authorization header. init loads ini/sso.ini into the shared static props and reads the filter
 * init parameters. doFilter saves the first requested URL in the session, then hands the request
 * to nullAuth, negotiateAuth or basicAuth. For Negotiate, the raw token plus cabinet settings read
 * from sso.ini and odcablist.ini go to connectToCabinet, and the returned XML status picks a
 * redirect to a manual-login page or an extend-session page. sendChallenge sets a session flag
 * that isInitialResponse reads on the next request, and the static helpers that read filterconfig
 * need init to have run first.
 */
package dk.melnovex.servletfilter;

import com.newgen.dmsapi.DMSCallBroker;
import com.newgen.dmsapi.DMSXmlResponse;
import com.newgen.eworkstyle.supportbeans.EWContext;

import dk.melnovex.spnego.BasicAuthException;
import dk.melnovex.spnego.FormAuthException;
import dk.melnovex.spnego.NegotiateAuthException;
import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.config.Config;
import dk.melnovex.spnego.jndi.spnego_Principal;
import dk.melnovex.spnego.jndi.spnego_UserQuery;
import dk.melnovex.spnego.jndi.spnego_PrincipalList;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Filter implementing SPNEGO (Kerberos) authentication.
 */
public final class SpnegoFilter implements Filter {

  /**
   * Static and shared by every instance: init assigns it, and the static helpers negotiateAuth,
   * getJTSIPPort and getDatabaseType read it to resolve the web application's real path, so they
   * throw if init has not run.
   */
  static FilterConfig filterconfig;
  /**
   * Holds the settings init loads from ini/sso.ini; in this class only SSOtestLog reads it, for
   * its SSOTestLog switch.
   */
  static Properties props = new Properties();

  public SpnegoFilter() {
    if (log.isDebugEnabled()) log.debug("SpnegoFilter() $Revision: 1.19 $");
  }

  /**
   * Static, so it is initialized when the class loads, before the constructor above can use it,
   * even though it is declared later.
   */
  private static Log log = LogFactory.getLog(SpnegoFilter.class.getName());


  /**
   * Session attribute indicating whether a challenge response has been sent to the client
   */
  public static final String IS_INITIAL_CHALLENGE = "dk.melnovex.spnego.servletfilter.isinitialchallenge";

  /**
   * Filter initialization parameter key for <code>ignoreNoBrowserSpnegoSupport</code>.
   */
  public static final String IGNORE_NO_BROWSER_SUPPORT_ERRORS = "ignoreNoBrowserSupportErrors";

  /**
   * ServletRequest attribute name for filter errors
   */
  public static final String FILTER_ERROR_ATTRIBUTE = "dk.melnovex.servletfilter.SpnegoFilter.error";

  /**
   * Filter initialization parameter key: If specified, this class is instansiated
   * and called uppon successfull authentication.
   */
  public static final String AUTHENTICATE_LISTENER_CLASS = "authenticate.listener.class";

  /**
   * Filter initialization parameter key.
   * Enables offering BASIC authentication along with Negotiate.
   */
  public static final String AUTHENTICATE_BASIC_AUTH = "authenticate.basic.auth";
  /**
   * Filter initialization parameter key.
   * Alternate authentication url, published as a system property.
   */
  public static final String AUTHENTICATE_ALTERNATE_AUTH_URL = "authenticate.alternate.auth.url";

  /**
   * Created in init from the class named by AUTHENTICATE_LISTENER_CLASS; negotiateAuth and
   * basicAuth both receive it, but only basicAuth calls it.
   */
  private AuthenticateListener authListener = null;


  /**
   * When true, doFilter passes the real chain to nullAuth, so a client that returns without
   * credentials after a challenge is let through unauthenticated; when false, nullAuth gets null
   * and redirects or answers 401.
   */
  public boolean ignoreNoBrowserSpnegoSupport = false;
  /**
   * Redirect target nullAuth uses for a client that did not answer a challenge, but only when no
   * chain is passed.
   */
  private String alternateAuthUrl = null;
  /**
   * Given to nullAuth as useAlternate, which sendChallenge treats as its flag to add a Basic
   * header next to Negotiate.
   */
  private boolean basicAuthEnabled = false;

  public static final String FORM_ACTION = "/j_security_check";
  public static final String FORM_PASSWORD = "j_password";
  public static final String FORM_USERNAME = "j_username";

                public static final String copyright = "(c) 2004-2005 Example Vendor. All Rights Reserved.";


  /**
   * check to see if this is the
   * first challenge from this server.
   *
   */
  public static boolean isInitialResponse(HttpServletRequest httpservletrequest) {
    // The equals call is made on the literal, so a missing attribute gives false rather than an
    // exception; getSession() creates a session when none exists.
    return "true".equals(httpservletrequest.getSession().getAttribute(IS_INITIAL_CHALLENGE));
  }

  /**
   * set initial challenge status into the session
   */
  public static void setInitialResponse(HttpServletRequest httpservletrequest, boolean flag) {
    // Clearing removes the attribute instead of storing "false", and isInitialResponse treats
    // absence as false.
    if (flag) httpservletrequest.getSession().setAttribute(IS_INITIAL_CHALLENGE, "true");
    else httpservletrequest.getSession().removeAttribute(IS_INITIAL_CHALLENGE);
  }

  public static void saveOriginalUrl(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) {
    // Only the first URL of a session is kept. For example, /docs/a?x=1 is stored, and a later
    // /docs/b leaves it unchanged.
    if (httpservletrequest.getSession().getAttribute("dk.melnovex.spnego.originalUrl") == null) {
      String url = httpservletrequest.getRequestURI();
      // Example: URI /docs/view with query id=7 is stored as /docs/view?id=7.
      if (httpservletrequest.getQueryString() != null) url = url.concat("?" + httpservletrequest.getQueryString());
      httpservletrequest.getSession().setAttribute("dk.melnovex.spnego.originalUrl", url);
    }
  }


  public void init(FilterConfig filterconfig) throws ServletException {
    // The field is static, so the config of the instance initialized last is what all static
    // helpers see.
    this.filterconfig = filterconfig;
    System.out.println("In Spnego Filter : ");
		// The ini paths below are formed by plain string concatenation with this value, so finding
		// the files depends on it ending in a path separator.
		EWContext.setContextPath(filterconfig.getServletContext().getRealPath("/"));
		System.out.println("context path is "+EWContext.getContextPath());
                Properties p=null;
                try
                {
                        // A missing file is thrown into the catch below, which only prints. init
                        // then carries on with props empty, and SSOtestLog writes nothing.
                        File iniFile = new File(EWContext.getContextPath()+"ini/sso.ini");
                        if((iniFile.isFile() && iniFile.exists()))
                             {
                                FileInputStream fisr=new FileInputStream(iniFile);
                                props.load(fisr);
								System.out.println("readed from sso.ini");
                                fisr.close();
                             }
                        else
                           {
                                throw new Exception("SSO.ini file not present.");
                           }
                }//end of try block
                catch(Exception e)
                {
                        e.printStackTrace();
						System.out.println("Error in Reading ini File");
                }

    if (filterconfig.getInitParameter(IGNORE_NO_BROWSER_SUPPORT_ERRORS) != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other value gives
      // false.
      ignoreNoBrowserSpnegoSupport = Boolean.valueOf(filterconfig.getInitParameter(IGNORE_NO_BROWSER_SUPPORT_ERRORS)).booleanValue();
    }

    //Add listener
    if (filterconfig.getInitParameter(AUTHENTICATE_LISTENER_CLASS) != null) {
      try {
        // Needs a public no-argument constructor and a class that implements AuthenticateListener.
        // Any failure, including the cast, becomes a ServletException that aborts init.
        authListener = (AuthenticateListener) Class.forName(filterconfig.getInitParameter(AUTHENTICATE_LISTENER_CLASS)).newInstance();

        //Publish listener class as a system property
        System.setProperty("spnego." + AUTHENTICATE_LISTENER_CLASS, authListener.getClass().getName());
      } catch (Exception e) {
        throw new ServletException("could not instansiate authenticate listener class", e);
      }
    }

    //Add any auth url
    if (filterconfig.getInitParameter(AUTHENTICATE_ALTERNATE_AUTH_URL) != null) {
      // Only stored and published here; nullAuth is the one that uses it.
      alternateAuthUrl = filterconfig.getInitParameter(AUTHENTICATE_ALTERNATE_AUTH_URL);

      //Publish alternate auth url as a system property
      System.setProperty("spnego.authenticate.alternate.url", alternateAuthUrl);
    }

    //Add any basic auth
    if (filterconfig.getInitParameter(AUTHENTICATE_BASIC_AUTH) != null) {
      // Parsed the same way as ignoreNoBrowserSupportErrors: only "true" in any case enables
      // Basic.
      basicAuthEnabled = Boolean.valueOf(filterconfig.getInitParameter(AUTHENTICATE_BASIC_AUTH)).booleanValue();

      //Publish basic auth setting as a system property
      System.setProperty("spnego." + AUTHENTICATE_BASIC_AUTH, new Boolean(basicAuthEnabled).toString());
    }
  }

  public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
  public static final String AUTHORIZATION = "Authorization";

  public static final String NEGOTIATE = "Negotiate";
  public static final String BASIC = "Basic";

  public void destroy() {
  }


  /**
   * Returns true only when it passed the request down the chain. The session flag says whether the
   * previous response was a bare challenge. If it was, a header-less request means the client
   * could not answer: it is forwarded, redirected or refused, in that order of preference.
   * Otherwise a fresh challenge is sent. useAlternate reaches sendChallenge as its Basic-header
   * flag.
   */
  public static boolean nullAuth(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain, String uri, String alternateUrl, boolean useAlternate) throws IOException, ServletException {
    HttpServletRequest httpservletrequest = (HttpServletRequest) servletrequest;
    HttpServletResponse httpservletresponse = (HttpServletResponse) servletresponse;

    if (isInitialResponse(httpservletrequest)) {
      if (filterchain != null) {
        // The flag is cleared before forwarding, so the next header-less request gets a new
        // challenge instead of being forwarded again.
        setInitialResponse(httpservletrequest, false);
        log.debug("Forwarding request without SPNEGO authentication");
        filterchain.doFilter(httpservletrequest, httpservletresponse);
        return true;
      } else if (alternateUrl != null) {
        httpservletresponse.sendRedirect(alternateUrl);
        return false;
      } else {
        httpservletresponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
      }
    } else {
      //Send challange 

      if (uri == null) uri = httpservletrequest.getRequestURI(); //Redirect to original url

      // The token is null, so sendChallenge sets the initial-challenge flag and the next
      // header-less request takes the first branch.
      sendChallenge(uri, httpservletrequest, httpservletresponse, null, useAlternate);
      return false;
    }
  }

  public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain) throws IOException, ServletException {

		SSOtestLog(" In SpnegoFilter");
    HttpServletRequest httpservletrequest = (HttpServletRequest) servletrequest;
    HttpServletResponse httpservletresponse = (HttpServletResponse) servletresponse;

    // Creates the session up front so the session reads and writes in the helpers all work on the
    // same session.
    httpservletrequest.getSession(true);


      // The context path is refreshed on every request, before any helper builds an ini path from
      // it.
      EWContext.setContextPath(filterconfig.getServletContext().getRealPath("/"));

    //If the session holds an authenticated user, then just continue
    if (httpservletrequest.getSession().getAttribute("authenticatedUser") != null) {
      if (filterchain != null) filterchain.doFilter(servletrequest, servletresponse);
      return;
    }

    //Save original requested url in session variable (used for redirect after auth)
    saveOriginalUrl(httpservletrequest, httpservletresponse);

    String authHeader = httpservletrequest.getHeader(AUTHORIZATION);

	SSOtestLog("getHeader S : "+(authHeader == null ? "null" : "present"));

    //NULL authentication
    if (authHeader == null) {

      //Response unauthorized if no authentication
      nullAuth(servletrequest, servletresponse, ignoreNoBrowserSpnegoSupport ? filterchain : null, null, alternateAuthUrl, basicAuthEnabled);
      return;
    }


    //spnego
    if (authHeader.toLowerCase().indexOf(NEGOTIATE.toLowerCase()) != -1) {
      try {
	SSOtestLog("calling negotiate auth :");
        // The chain is never invoked on this path; the response is whatever negotiateAuth wrote,
        // either a redirect or a challenge.
        negotiateAuth(servletrequest, servletresponse, filterchain, authListener);
      } catch (NegotiateAuthException e) {

        // Only logged: the request is not forwarded after a Negotiate failure despite the message.
        log.error("Could not authenticate using SPNEGO/Kerberos, forwarding request...", e);

      }
    }

    //Basic auth
    else if (authHeader.toLowerCase().indexOf(BASIC.toLowerCase()) != -1) {
      try {
        basicAuth(servletrequest, servletresponse, filterchain, authListener);
      } catch (BasicAuthException e) {
          // The retry count is kept in the session as a decimal string.
          String countStr = (String) httpservletrequest.getSession().getAttribute("dk.melnovex.spnego.basic.auth.retry.count");
          int count = 0;
          if (countStr != null) count = Integer.parseInt(countStr);

          // Example: with no stored count, count becomes 1, "1" is stored and the client is
          // challenged again. On the fourth failure the count reaches 4 and the request gets a
          // 401.
          if (++count <= 3) {

            httpservletrequest.getSession().setAttribute("dk.melnovex.spnego.basic.auth.retry.count", Integer.toString(count));

            nullAuth(servletrequest, servletresponse, ignoreNoBrowserSpnegoSupport ? filterchain : null, null, alternateAuthUrl, basicAuthEnabled);
            return;

          } else {

            log.error("Too many login retries using BASIC auth, refusing request...");
            httpservletresponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          }
      }
    } else {

      // A header with neither scheme, such as one starting with Bearer, is challenged the same way
      // as no header.
      if (log.isDebugEnabled()) log.debug("Not SPNEGO authentication mechanism, challenging...");
      nullAuth(servletrequest, servletresponse, ignoreNoBrowserSpnegoSupport ? filterchain : null, null, alternateAuthUrl, basicAuthEnabled);
    }
  }


  /**
   * Handles an "Authorization: Negotiate ... " header: connects to the cabinet with the
   * received token and redirects to the session page. A challenge is sent afterwards
   * when nothing else answered the request, and null is returned.
   */
  public static Principal negotiateAuth(ServletRequest request, ServletResponse response,
                                        FilterChain chain, AuthenticateListener authListener)
      throws IOException, ServletException, NegotiateAuthException {

		SSOtestLog("In negotiaAuth method");
		System.out.println("In negotiaAuth method");

    // The context is created only so the finally block can ask it for a reply token to put in the
    // challenge.
    SpnegoContext ctx = new SpnegoContext();
    Principal principal = null;

    // Cast input to Servlet*
    HttpServletRequest servletRequest = (HttpServletRequest) request;
    HttpServletResponse servletResponse = (HttpServletResponse) response;

    // Indicate that client has responded
    setInitialResponse(servletRequest, false);

    if (log.isDebugEnabled()) log.debug("SPNEGO authentication mechanism detected");

    try {
                try{

      String authheader = servletRequest.getHeader(AUTHORIZATION);
			
			SSOtestLog(" String for Authorization is : "+(authheader == null ? "null" : "present"));
      // Takes everything after the first space, e.g. "Negotiate YII..." gives the bytes of
      // "YII...", still in Base64 text form. With no space, indexOf gives -1, so the whole header
      // is used.
      byte[] auth = authheader.substring(authheader.indexOf(' ') + 1).getBytes();
			// A header ending in a space yields an empty array. The index then throws, and the
			// outer catch turns that into a challenge.
			SSOtestLog(" abyte0 is : "+auth[0]);
      if (log.isDebugEnabled()) log.debug("Received HTTP Authorization \r\n" + authheader);
      if (log.isDebugEnabled()) log.debug("Received token\r\n" + HexDump.xdump(auth));

  try{
			SSOtestLog("getting in");
			SSOtestLog("creating context :");
			System.out.println("spnego context is :"+ctx);
			System.out.println("filter chain is "+chain);
		}
		catch (Throwable e) {
                                        throw e;
                                }
				
				EWContext.setContextPath(filterconfig.getServletContext().getRealPath("/"));
				System.out.println("before properties");
                            // A fresh local Properties, separate from the static props, so sso.ini
                            // is reread on every Negotiate request.
                            Properties p=new Properties();
							SSOtestLog("context path is "+EWContext.getContextPath());
											System.out.println("context path is "+EWContext.getContextPath());
                            File iniFile = new File(EWContext.getContextPath()+"ini/sso.ini");
                            try
                            {
                                    if((iniFile.isFile() && iniFile.exists()))
                                        {
                                            FileInputStream fisr=new FileInputStream(iniFile);
                                            p.load(fisr);
						                    System.out.println("readed from sso.ini");
                                            fisr.close();
                                        }
                                    else
					{
						SSOtestLog("sso.ini sso.ini file not present. ");
                                                throw new Exception("sso.ini file not present.");
					}

			}//end of try block
			catch(Exception e)
			{
				// A missing file is rethrown as a generic exception. It is caught at the outer
				// catch and logged, and the finally block then sends a challenge.
				if(e.getMessage().indexOf("file not present") != -1)
					throw new Exception("Ini File not found.");
				else
				{
					e.printStackTrace();
					System.out.println("Error loading ini");
				}
			}
				
			
				SSOtestLog("getting Domain name and cabinet name ");
			 String domainName=p.getProperty("DomainName");
                         // Two lookups: DomainName gives the domain, and the domain itself is the
                         // key for the cabinet. Example: DomainName=CORP and CORP=cab1 give
                         // cabinet cab1.
                         String cabinetName=p.getProperty(domainName);
			
			SSOtestLog("domain name and cabinrt name are :"+domainName +" : "+cabinetName);
			
			String encodingKerberos=p.getProperty("ENCODING");
			 SSOtestLog(" Encoding obtained is : "+encodingKerberos);
			
                        						
            // Both values come from odcablist.ini: the cabinet name as a key gives the database
            // type, and cabinetName$JTS gives the ip and port string.
            String dbTypeKerberos=getDatabaseType(cabinetName);
						
            String jTSIPPort=getJTSIPPort(cabinetName);
			
			System.out.println("jts ip and port values are "+jTSIPPort);
			
			String tempString;
			String jtsIpKerberos=null;
			int jtsPortKerberos=0;
			String jtsPortString=null;
			
			// the value has the form ip$port$...
			if (jTSIPPort != null)
			{
				// Example: "host$3333$x" gives the host "host", then tempString "3333$x", then
				// port string "3333" and port 3333. The value needs two dollar signs, or a
				// substring call throws into the outer catch.
				jtsIpKerberos=jTSIPPort.substring(0,(jTSIPPort.indexOf("$")));
				
				tempString=jTSIPPort.substring(jTSIPPort.indexOf("$")+1);
				
				System.out.println("temp string is   :"+tempString);
				
				jtsPortString=tempString.substring(0,(tempString.indexOf("$")));
				
				jtsPortKerberos=Integer.parseInt(jtsPortString);
				
			}
				
				else
				{
					// A missing entry leaves the ip null and the port 0, and the connect call
					// below still goes ahead with them.
					System.out.println("error in fetching ip and port values");
				}
				
				
			// A fixed user name is sent; the identity is carried by the token placed in
			// SecurityCredentials.
			String userNamepassed="dummyUser";
                                        
			// The token text is passed on exactly as received, still Base64-encoded.
			String securityCredentialsKerberos= new String(auth);		
		
			String output=null;
			
                        String userName=null;
                        String password=null;
                        String etime=null;
		
System.out.println("domain name is :" +domainName);

System.out.println("cabinet name is : "+cabinetName);

System.out.println("token length is : "+securityCredentialsKerberos.length());

System.out.println("database type is :" +dbTypeKerberos);

System.out.println("IP is : "+jtsIpKerberos);

System.out.println("port is :" +jtsPortKerberos);

SSOtestLog("database type is :" +dbTypeKerberos);
SSOtestLog("IP is : "+jtsIpKerberos);
SSOtestLog("port is :" +jtsPortKerberos);

                        String dateTime=null;

						output=connectToCabinet(cabinetName,userNamepassed,securityCredentialsKerberos,domainName,jtsIpKerberos,jtsPortKerberos,encodingKerberos);

                        DMSXmlResponse outputXMLPrs = new DMSXmlResponse(output);
                        String strStatus=outputXMLPrs.getVal("status");
			String message="";
                        
			SSOtestLog("connect cabinet status : "+strStatus);
						
						
                        // Only status "0" counts as success; any other status sends the browser to
                        // the manual login page.
                        if(!strStatus.equals("0"))
                        {
                                        //authentication in SSO mechanism is not success
                                        //control is redirected to the manual login page

				SSOtestLog("status : "+strStatus);
						SSOtestLog("Error in Kerberos authentication : ");
						String errorDesc=outputXMLPrs.getVal("Error");
						SSOtestLog("errDesc : "+errorDesc);
						redirectToManualLogin(servletRequest,servletResponse);
						// sendRedirect commits the response, so the finally block sees isCommitted
						// and sends no challenge.
						return null;
                        }


		
                        // These values are copied from the XML response into the extend-session
                        // URL as they are.
                        String strUserDBId=outputXMLPrs.getVal("UserDBID");
                        String strLastLoginTime=outputXMLPrs.getVal("LastLoginTime");
                        String strLastLoginFailureTime=outputXMLPrs.getVal("LastLoginFailureTime");
                        String strFailureAttemptCount=outputXMLPrs.getVal("FailureAttemptCount");
						
						SSOtestLog("userDBID : "+strUserDBId+ " LastLoginTime : "+strLastLoginTime+" strLastLoginFailureTime : "+strLastLoginFailureTime+" strFailureAttemptCount : "+strFailureAttemptCount);
						
					String url =	servletRequest.getRequestURL().toString();
					
					SSOtestLog("url is : "+url);
					
					int index = url.indexOf("/admin");
					
					SSOtestLog("index is : "+index);

					try {

						// Matches "/admin" anywhere in the full URL. The URL starts with the
						// scheme, so any occurrence counts, including a path such as
						// /app/administer.
						if (index > 0) {

							redirectToAdminExtendSession(servletRequest, servletResponse, cabinetName, strUserDBId, jtsIpKerberos, jtsPortString, dbTypeKerberos, encodingKerberos, strLastLoginTime, strLastLoginFailureTime, strFailureAttemptCount);
						} else {

							// Both redirect helpers catch their own exceptions, so the catch below
							// sees little beyond what happens before the call.
							redirectToExtendSession(servletRequest, servletResponse, cabinetName, strUserDBId, jtsIpKerberos, jtsPortString, dbTypeKerberos, encodingKerberos, strLastLoginTime, strLastLoginFailureTime, strFailureAttemptCount);
						}
					} catch (Exception ex) {

						SSOtestLog("ex : "+ex+" : "+ex.getMessage());
					System.out.println("error while redirecting to extendSession.jsp");
					}
			
          } catch (Exception e) {
                  // Only the presence of the Authorization header is logged, never its value.
                  log.error("could not authenticate using SPNEGO", e);

        // Log headers
        String header = servletRequest.getHeader(AUTHORIZATION);
        if (header != null) log.error("HTTP Header: " + AUTHORIZATION + ": <hidden>");

        // The request is not passed on: the challenge below asks again
	}

    } finally {
          // A challenge is sent on every path that has not redirected
          if (!servletResponse.isCommitted()) {
            String token = ctx.getNegTokenTarg();        
            sendChallenge(servletRequest.getRequestURI(), servletRequest, servletResponse, token, false);
          }
  }
    // Returns only null, so callers cannot use the return value to tell success from failure.
    return null;

  }




  /**
   * Returns a <code>SpnegoPrincipal</code> or null if authentication failed.
   */
  public static SpnegoPrincipal formAuth(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain, AuthenticateListener authlistener) throws IOException, ServletException, FormAuthException {
    return null;
  }

  /**
   * Returns a <code>SpnegoPrincipal</code> or null if authentication failed.
   */
  public static SpnegoPrincipal basicAuth(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain, AuthenticateListener authlistener) throws IOException, BasicAuthException, ServletException {

    HttpServletRequest httpservletrequest = (HttpServletRequest) servletrequest;
    HttpServletResponse httpservletresponse = (HttpServletResponse) servletresponse;
    SpnegoPrincipal principal = null;

    //Basic authentication
    if (httpservletrequest.getHeader("Authorization") == null || !httpservletrequest.getHeader("Authorization").toLowerCase().startsWith("basic")) {
      return null;
    }

    {
      String authHeader = httpservletrequest.getHeader("Authorization");
      // Base64-decodes the text after the first space, which should give "user:password".
      String credentials = new String(Base64.decode(authHeader.substring(authHeader.indexOf(' ') + 1).getBytes()));

      // Splits at the first colon, so "u:p:q" gives user u and password "p:q". A string with no
      // colon makes substring throw StringIndexOutOfBoundsException, which is not a
      // BasicAuthException.
      String username = credentials.substring(0, credentials.indexOf(':'));
      String password = credentials.substring(credentials.indexOf(':') + 1);

      //validate
      principal = lookupPrincipal(username, password);

      if (principal != null) {
        //Do user specific validation
        if (authlistener != null) {
          try {
            // Any exception from the listener becomes a BasicAuthException, which doFilter also
            // counts toward the retry limit.
            authlistener.authenticate(new SpnegoRequestWrapper(httpservletrequest, principal), principal);
          }
          catch (Exception e) {
            log.error("could not authenticate using SPNEGO", e);
            throw new BasicAuthException("the authenticate listener refused the user", e);
          }
        }

        // Save properties to session
        principal.saveProperties(httpservletrequest);

        if (log.isDebugEnabled())
          log.debug("SPNEGO authentication succeeded with principal " + principal);

        // Continue processing request
        if (filterchain != null)
        {
          // Downstream components receive the request wrapped together with the authenticated
          // principal.
          filterchain.doFilter(new SpnegoRequestWrapper(httpservletrequest, principal), servletresponse);
        }
      }
    }


    return principal;
  }


  private static SpnegoPrincipal lookupPrincipal(String username, String password) throws BasicAuthException {

    SpnegoPrincipal spnegoprincipal = null;

    try {

      // The user query runs inside AccessController.doPrivileged. Only a PrivilegedActionException
      // is turned into a BasicAuthException, and the groups come from the first entry of the
      // result.
      spnego_PrincipalList lookupResult = (spnego_PrincipalList) AccessController.doPrivileged(new spnego_UserQuery(username, password, username, 1, true));
      spnego_Principal entry = (spnego_Principal) lookupResult.getEntries().get(0);
      spnegoprincipal = new SpnegoPrincipal(username, entry.groups);
    } catch (PrivilegedActionException privilegedactionexception) {
      log.error("BASIC authentication failed during JNDI lookup", privilegedactionexception);
      throw new BasicAuthException("BASIC authentication failed during JNDI lookup", privilegedactionexception);
    }

    return spnegoprincipal;
  }






  /**
   * sendChallenge
   */
  public static void sendChallenge(String uri, HttpServletRequest request, HttpServletResponse response, String token, boolean basicAuth) throws java.io.IOException {

    // The X-java-vendor header is added only when the java.vendor system property contains the
    // tested substring, ignoring case.
    if (System.getProperty("java.vendor").toLowerCase().indexOf("ibm") != -1) {
      response.setHeader("X-java-vendor", System.getProperty("java.vendor"));
    }

    if (log.isDebugEnabled()) {
      log.debug("Sending authenticate challenge to client");
    }

    String htmlPage = null;

    // With a null uri no page is built, and the response is a bare 401 with no body.
    if (uri != null) {

      // Support fail forwarding if passing an url
      htmlPage = errorHtmlPage(uri);
      response.setContentType("text/html");
    }
        // Send response header, status etc.
        if (htmlPage == null) {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);     

          // The body is written before the WWW-Authenticate headers below are set.
          response.getOutputStream().print(htmlPage);

        }




        //Send authenticate header
         if(token == null) {
            // A null token means a first challenge: a bare Negotiate header is sent and the
            // session is marked, so nullAuth can spot a client that does not answer.
            response.setHeader(WWW_AUTHENTICATE, NEGOTIATE);
            // addHeader rather than setHeader, so Negotiate and Basic appear as two separate
            // WWW-Authenticate headers.
            if (basicAuth) response.addHeader(WWW_AUTHENTICATE, BASIC);
            SpnegoFilter.setInitialResponse(request, true);
        } else {
            // A non-null token continues an exchange in progress, so the initial-challenge flag is
            // left untouched.
            response.setHeader(WWW_AUTHENTICATE, NEGOTIATE + " " + token);
            if (basicAuth) response.addHeader(WWW_AUTHENTICATE, BASIC);
        }    //end of else()


  }





  /**
   * Format error page
   */
  public static String errorHtmlPage(String uri) throws IOException {
    StringBuffer stringbuffer;
    stringbuffer = new StringBuffer();
    stringbuffer.append("<html>");
    stringbuffer.append("<head><title>SPNEGO SSO is not enabled/supported</title></head>");

    // The uri sits in a double-quoted script string inside a single-quoted attribute, so it is
    // escaped for the script first and for markup second. Example: /a"b becomes /a\"b and then
    // /a\&quot;b; the browser decodes the attribute back to /a\"b, and the script string yields
    // /a"b.
    if (uri != null && Config.getInstance().autoRedirectOnSpnegoFail()) {
      stringbuffer.append("<body onload='document.location.href=\"" + escapeMarkup(escapeScriptString(uri)) + "\"'>");
    } else {
      stringbuffer.append("<body>");
    }

    stringbuffer.append("<h1>SPNEGO SSO is not enabled/supported.</h1>");
    stringbuffer.append("<blockquote><p>Please check:<ul>");
    stringbuffer.append("<li>Browser is configured correctly</li>");
    stringbuffer.append("<li>Workstation is logged on to the domain</li>");
    stringbuffer.append("<li>Correct host name in URL is used</li>");
    stringbuffer.append("</ul></p>");

    if (uri != null) {
      // The href attribute needs markup escaping only.
      stringbuffer.append("<p>Click <a href=\"" + escapeMarkup(uri) + "\">here</a> to resend the request/try again...</p>");
    }

    stringbuffer.append("<hr><small>(c) Example Vendor</small>");
    stringbuffer.append("</blockquote></body></html>");

    return stringbuffer.toString();
  }

  /**
   * Escapes characters with a special meaning in HTML/XML text and attributes.
   */
  private static String escapeMarkup(String s) {
    // Null input gives null. Example: a<b&c becomes a&lt;b&amp;c. The single quote is escaped
    // because the onload attribute is single-quoted.
    if (s == null) return null;
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Escapes backslashes and double quotes for use inside a double quoted script string.
   */
  private static String escapeScriptString(String s) {
    // Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
    // In the reverse order, " would become \\" and end the script string early.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }


   
    /**
     * Builds the main page URL from the context's authenticated user. It splits the name at '@'
     * and takes as cabinet the hook.ini key whose value matches the user's domain.
     */
    public static void redirectToMain(HttpServletRequest request, HttpServletResponse response,SpnegoContext ctx)throws Exception {

		String appId = "estyle,11011,";
		
		String locale = "en-US";
		String userName = null;
		String password = "PASSWORD_PLACEHOLDER";
		String cabinetName=null;
		String currentDateTime = null; 


		Date d = new Date();
		
		System.out.println("before date");
		
		// getTimezoneOffset gives UTC minus local time in minutes, so a zone one hour ahead of UTC
		// gives "-60".
		String timeZone = new Integer(d.getTimezoneOffset()).toString();

		System.out.println("before get remote user");
		userName =ctx.getAuthenticatedUser();
		System.out.println("after get remote user");
		System.out.println(userName);

		// the authenticated user has the form user@domain
		int i=userName.indexOf('@');
		// Example: u1@CORP gives user u1 and domain CORP. A name without '@' makes substring(0,-1)
		// throw.
		String domainName=userName.substring(i+1);
		userName=userName.substring(0,i);
		
		System.out.println("before properties");   		
		
		Properties p=new Properties();
                    			 
		System.out.println("context path is "+EWContext.getContextPath());
			

		File iniFile = new File(EWContext.getContextPath()+"ini/hook.ini");
		try
		{
			if((iniFile.isFile() && iniFile.exists()))
			{
				FileInputStream fisr=new FileInputStream(iniFile);
				p.load(fisr);
				System.out.println("readed from hook.ini");
				fisr.close();
			}
			else
			{
				throw new Exception("hook.ini file not present.");
			}
                    			
		}//end of try block
		catch(Exception e)
		{
			if(e.getMessage().indexOf("file not present") != -1)
				throw new Exception("Ini File not found.");
			else
			{
				e.printStackTrace();
				System.out.println("Error loading ini");
			}
		}

		String key=null;
		String value=null;

		Enumeration ep=p.propertyNames();
		
		System.out.println("domain name is :"+domainName);

		// the cabinet name is the key whose value is the user's domain
		while(ep.hasMoreElements())
		{
			key=(String)ep.nextElement();
			value=p.getProperty(key);
			
			System.out.println("key is :"+key);
			System.out.println("value is :"+value);
			
			
			if(domainName.equalsIgnoreCase(value))
			{
                            break;
			}
		       // Resetting key on every miss means the loop ends with key null when no value
		       // matched. Properties enumeration order is unspecified, so if several keys share
		       // the domain, any one of them may win.
		       key=null;    
		}

		if(key==null)
		{
			
			System.out.println("cabinet name not found");
			
		}
		else
		{
                            cabinetName=key;
			
			System.out.println("cabinet name is :"+cabinetName);
		}

		 
		// All values are appended without URL encoding.
		String path = "/omnidocs/main.jsp?A=" + appId+"&"+ "Locale=" + locale+ "&" + "userName=" + userName+
			"&" + "password=" + password + "&" + "cabinetName=" + cabinetName + "&" + "timeZone="+ timeZone +"&IsForceFully=yes"; 
	
		System.out.println("before redirect");

		try{

			// Exceptions from the redirect are only printed, and the method returns normally.
			response.sendRedirect(path);

    	        }
	catch(IOException ioe){

			System.out.println("IO exception ");
		}
	catch(Exception e){
	
			System.out.println("error");
			e.printStackTrace();
		}


		 System.out.println("after redirecting ");
    
    }
   
	
				
	public static String connectToCabinet(String cabinetName,String loginId,String loginPass,String domainname,String ipAddress,int portNumber,String encodingType)
	{

		SSOtestLog("in connectToCabinet ");

		// Only the token is markup-escaped; the other values are inserted as they are. A Base64
		// token is left unchanged by the escaping, because its alphabet has none of the escaped
		// characters.
		String inputFile = "<?xml version=1.0?><NGOConnectCabinet_Input><Option>NGOConnectCabinet</Option><CabinetName>"+cabinetName+"</CabinetName><UserName>"+loginId+"</UserName><UserPassword>PASSWORD_PLACEHOLDER</UserPassword><SecurityCredentials>"+escapeMarkup(loginPass)+"</SecurityCredentials><DomainName>"+domainname+"</DomainName><CurrentDateTime></CurrentDateTime><UserExist>N</UserExist><MainGroupIndex>0</MainGroupIndex><UserType>U</UserType><Locale>en-US</Locale></NGOConnectCabinet_Input>";
		
	
		int uTimeOut = 0;
		String responseXML = null;
		try
		{
			SSOtestLog("inputxml prepared for cabinet "+cabinetName);
			// An IOException is caught below, and the method then returns null, which
			// negotiateAuth passes straight to DMSXmlResponse.
			responseXML = DMSCallBroker.execute(inputFile, ipAddress, portNumber, encodingType, uTimeOut, true);
			SSOtestLog("outputxml is "+responseXML);
		}
		catch(IOException e)
		{
			SSOtestLog("exception : "+e+" : "+e.getMessage());
			System.out.println("IOException occurred during exceution");
		}	
		
		
		return responseXML;
	}//end of connectToCabinet()

        /**
         * Needs init to have set filterconfig. Looks up cabinetName$JTS in odcablist.ini, e.g.
         * cab1$JTS, and returns null when that key is absent.
         */
        public static String getJTSIPPort(String domain_no)throws Exception
        {


		EWContext.setContextPath(filterconfig.getServletContext().getRealPath("/"));
		File iniFile = new File(EWContext.getContextPath()+"ini/odcablist.ini");
            Properties p=new Properties();
        try
        {
                if((iniFile.isFile() && iniFile.exists()))
                                {
                                FileInputStream fisr=new FileInputStream(iniFile);
                                p.load(fisr);
					System.out.println("readed from odcablist.ini");
                                fisr.close();
				}
                else
				{
                        throw new Exception("odcablist.ini file not present.");
				}

		}//end of try block
			catch(Exception e)
			{
				// Only the not-present exception is turned into one the caller sees. Other read
				// errors are printed, and the lookup then runs on whatever was loaded.
				if(e.getMessage().indexOf("file not present") != -1)
					throw new Exception("Ini File not found.");
				else
				{
					e.printStackTrace();
					System.out.println("Error loading ini");
				}
			}


			String tempValue = domain_no+"$JTS";

		String replyFile= p.getProperty(tempValue);
		
		System.out.println(" the value of jts ip and port is   :"+replyFile);

			return replyFile;

	
	}//end of getJTSIPPort()

        /**
         * Same file and rules as getJTSIPPort, but the key is the cabinet name alone.
         */
        public static String getDatabaseType(String domain_no)throws Exception
        {


			EWContext.setContextPath(filterconfig.getServletContext().getRealPath("/"));
			File iniFile = new File(EWContext.getContextPath()+"ini/odcablist.ini");
                    Properties p=new Properties();
                try
                {
                        if((iniFile.isFile() && iniFile.exists()))
                                        {
                                        FileInputStream fisr=new FileInputStream(iniFile);
                                        p.load(fisr);
					System.out.println("readed from odcablist.ini");
                                        fisr.close();
					}
                        else
					{
                                throw new Exception("odcablist.ini file not present.");
					}

		}//end of try block
			catch(Exception e)
			{
				if(e.getMessage().indexOf("file not present") != -1)
					throw new Exception("Ini File not found.");
				else
				{
					e.printStackTrace();
					System.out.println("Error loading ini");
				}
			}

			String tempValue = domain_no;
		String replyFile= p.getProperty(tempValue);
		System.out.println("database type is   :"+replyFile);

			return replyFile;

	
	}//end of getDatabaseType()


	/**
	 * Each call opens, appends one line to and closes SSOTestLog.txt, resolved against the process
	 * working directory.
	 */
	public static void SSOtestLog(String logContent) {

		String fileName = "SSOTestLog.txt";
			
			try {

				// Writing happens only when SSOTestLog is present in props and is not "false". An
				// absent key makes the first call on flag throw, and the empty catch drops it, so
				// nothing is written.
				String flag = props.getProperty("SSOTestLog");
				if(flag.equalsIgnoreCase("false"))
						return;
				else if(flag == null)
						return;

				// The second argument opens the file in append mode, so earlier lines are kept.
				FileOutputStream fos = new FileOutputStream(fileName, true);
				PrintWriter pwr = new PrintWriter(fos, true);
					
				pwr.println(logContent);
			
				pwr.close();
			
			}
			catch (Exception e) {
				
				
			}
	}



    static void redirectToAdminExtendSession(HttpServletRequest request, HttpServletResponse response, String cabinetName, String strUserDBId, String jtsIpAddress, String strJtsPort, String dbType, String encoding, String strLastLoginTime, String strLastLoginFailureTime, String strFailureAttemptCount) {

            String strPath = "/omnidocs/admin/ExtendSession.jsp"; 
            
            // Example: cabinet cab1, user id 5 and port 3333 give
            // /omnidocs/admin/ExtendSession.jsp?CabinetName=cab1&UserDbId=5&JtsIpAdd=...&JtsPort=3333&...&callFrom=SSO,
            // with every value appended without URL encoding.
            strPath = strPath + "?CabinetName=" + cabinetName +"&UserDbId=" +strUserDBId +"&JtsIpAdd=" +jtsIpAddress
                                +"&JtsPort=" +strJtsPort +"&DataBaseType="+dbType +"&Encoding=" +encoding +"&LastLoginTime="+strLastLoginTime
                                +"&LastLoginFailureTime=" +strLastLoginFailureTime+"&FailureAttemptCount="+strFailureAttemptCount+"&callFrom=SSO";                                    
            
             System.out.println("before redirect");

                try{

                        // Failures are only printed; callers cannot tell whether the redirect
                        // happened.
                        response.sendRedirect(strPath);

                }
                catch(IOException ioe){

                         System.out.println("exception occured");
                }
                catch(Exception e){

                         System.out.println("some other exception occured");
                }
}


    /**
     * Builds the same query as redirectToAdminExtendSession, but for the non-admin extend-session
     * page.
     */
    static void redirectToExtendSession(HttpServletRequest request, HttpServletResponse response, String cabinetName, String strUserDBId, String jtsIpAddress, String strJtsPort, String dbType, String encoding, String strLastLoginTime, String strLastLoginFailureTime, String strFailureAttemptCount) {
    
            String strPath =  "/omnidocs/ExtendSession.jsp";
            
                        strPath = strPath + "?CabinetName=" + cabinetName +"&UserDbId=" +strUserDBId +"&JtsIpAdd=" +jtsIpAddress
                                +"&JtsPort=" +strJtsPort +"&DataBaseType="+dbType +"&Encoding=" +encoding +"&LastLoginTime="+strLastLoginTime
                                +"&LastLoginFailureTime=" +strLastLoginFailureTime+"&FailureAttemptCount="+strFailureAttemptCount+"&callFrom=SSO";  

                try{
                        response.sendRedirect(strPath);
                }
                catch(IOException ioe){

                         System.out.println("exception occured");
                }
                catch(Exception e){

                         System.out.println("some other exception occured");
                }
    }
    /**
     * negotiateAuth uses this when the cabinet status is not "0"; failures are only printed.
     */
    static void redirectToManualLogin(HttpServletRequest request, HttpServletResponse response) {

            String strPath = "/omnidocs/manualLogin.jsp"; 
                                    
                try{
                        response.sendRedirect(strPath);
                }
                catch(IOException ioe){

                         System.out.println("exception occured");
                }
                catch(Exception e){

                         System.out.println("some other exception occured");
                }
        
    }

   }//end of class
