/*
 * Turns raw JSON strings into an ad response, a single ad, a media config or an ad-check result;
 * bad JSON raises JSONException, and every parser except the media config one may also raise
 * AdException.
 */
package com.elvovia.ad;

import org.json.JSONException;

import com.elvovia.ad.internal.AdResponse;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.media_config.MediaConfig;

interface AdParser {

    AdResponse parseConfig(final String jsonRaw) throws JSONException, AdException;

    Ad parseAd(final String jsonRaw) throws JSONException, AdException;

    MediaConfig parseMediaConfig(final String jsonRaw) throws JSONException;

    AdCheckResult parseAdCheck(final String jsonRaw) throws JSONException, AdException;

}
