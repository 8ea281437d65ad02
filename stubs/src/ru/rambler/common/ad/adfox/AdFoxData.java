/* Stand-in for AdFoxData of the Rambler AdFox SDK (an outside ad service, served by no registry): the banner
 * description that AdHandler reads. The stand-in AdFoxDataLoader never produces one, as it always answers
 * "no banner". */
package ru.rambler.common.ad.adfox;

import java.net.URI;

public interface AdFoxData {

    URI getStaticBannerUri();

    URI getExpStaticBannerUri();

    URI getClickUri();

    URI getLoadControlUri();

    URI getExpandControlUri();

    URI getCloseControlUri();

    /**
     * @return seconds the banner stays
     */
    int getTimeOut();

    int getTextColor();

    int getBkgColor();

    String getTimerText();
}
