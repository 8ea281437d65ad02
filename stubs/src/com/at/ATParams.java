/* Stand-in for com.at.ATParams of the AT Internet "ATTag" analytics SDK, which no registry serves.
 * It records nothing and sends nothing. */
package com.at;

public class ATParams {

    public void setPage(String page) {
    }

    public void xt_sendTag() {
    }
}
