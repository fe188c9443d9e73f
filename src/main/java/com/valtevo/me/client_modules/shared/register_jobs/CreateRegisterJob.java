package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;

/**
 * A registration job to create a new 'real' account.
 */
public class CreateRegisterJob extends ARegisterJob {

    private final String email;
    private final String password;
    private final String firstName;
    private final String lastName;
    private final byte gender;
    private final int birthYear;

    /**
     * Creates the job.
     * @param email the email.
     * @param password the password.
     * @param firstName the first name.
     * @param lastName the last name.
     * @param gender the gender. 0 or less to omit, 1 for male, other for female.
     * @param birthYear the birth year. -1 to omit, 0 for a default value, other for year values.
     */
    public CreateRegisterJob(String email, String password, String firstName, String lastName, byte gender, 
            int birthYear) {
        super();
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.birthYear = birthYear;
    }

    @Override public String execute(NonceProvider nonceProvider, IHttpRequestor httpRequestor, String traxUserName) {
        String[] noncesIds = nonceProvider.fetchHashedNonceAndSessionID();
        if (noncesIds == null) {
            return "Unable to establish connection.";
        }
        StringBuffer url = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_INTERN_REGISTER));
        url.append("?");
        url.append("traxUser").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("hashedNonce").append("=").append(noncesIds[0]).append("&");
        url.append("sessionId").append("=").append(noncesIds[1]).append("&");
        url.append("email").append("=").append(Util.urlEncode(email)).append("&");
        url.append("passwrd").append("=").append(Util.urlEncode(password)).append("&");
        url.append("prename").append("=").append(Util.urlEncode(firstName)).append("&");
        url.append("surname").append("=").append(Util.urlEncode(lastName));
        if (birthYear > -1) {
            url.append("&").append("birthyear").append("=").append(birthYear == 0 ? "1974" : "" 
                    + birthYear); // Some number...
        }
        if (gender > 0) {
            url.append("&").append("gender").append("=").append(gender == 1 ? "m" : "f");
        }
        return doRegister(httpRequestor, url.toString());
    }
}
