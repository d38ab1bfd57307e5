/*
 * Returns the lptag host name for the chosen environment, which starts as PRODUCTION and can be
 * changed with the setter. ALPHA returns a fixed constant, while the other environments read a
 * string resource.
 */
package com.evdedex.infra.configuration;

import com.evdedex.infra.Infra;
import com.evdedex.infra.R;

public class LptagEnvironment {

    public static final String LPTAG_ALPHA_DOMAIN = "lptag-a.evdedex.net";
    private Env mEnvironment = Env.PRODUCTION;

    public String getLptagDomain() {
        switch (mEnvironment) {
            case ALPHA:
                return LPTAG_ALPHA_DOMAIN;
            // QA and PRODUCTION both read resources, so Infra.instance must already hold an
            // application context when this runs.
            case QA:
                return Infra.instance.getApplicationContext().getResources().getString(R.string.lptag_qa_domain);
            default:
                return Infra.instance.getApplicationContext().getResources().getString(R.string.lptag_domain);
        }
    }

    public Env getEnvironment() {
        return mEnvironment;
    }

    public void setEnvironment(Env environment) {
        mEnvironment = environment;
    }

    public enum Env {
        PRODUCTION, ALPHA, QA
    }
}
