/*
 * Pins the format of ParamSigner's output. Parameters are joined as key=value with '&' in the
 * order they were added. The sign parameter comes last, and its value is the MD5 of all pairs
 * joined with no separators, written as 32 lowercase hex digits.
 */
package com.dorvodex.core;

import com.dorvodex.AppTestBase;
import com.dorvodex.util.ParamSigner;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;

public class ParamSignerTest extends AppTestBase {
    @Test
    public void signedQueryStringKeepsOrderAndEndsWithMd5OfKeyValuePairs() throws Exception {
        ParamSigner signer = new ParamSigner();
        // The int prints as "100" and the float as "1.5", and an empty value keeps "face=".
        signer.addParam("userid", 100).addParam("nickname", "hb").addParam("money", 1.5f).addParam("face", "");
        // %032x restores the leading zeros that BigInteger drops from the digest.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("userid=100nickname=hbmoney=1.5face=".getBytes(StandardCharsets.UTF_8))));
        assertEquals("userid=100&nickname=hb&money=1.5&face=&sign=" + md5, signer.buildUrl("sign", signer.sign()));
    }
}
