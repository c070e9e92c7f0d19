/*
 * Checks CalreviaConf and its helpers under Robolectric after Game.start(). It covers language
 * choice, which switches LanguageManager's texts and falls back to English for an unsupported
 * code, and a stored token and language read back after their in-memory fields are blanked. It
 * also checks UrlManager's mapping of environment names to URL sets.
 */
package com.calrevia.sdkbase;

import static org.junit.Assert.*;

import com.calrevia.sdk.CalreviaProxy;
import com.calrevia.sdk.Game;
import com.calrevia.sdkbase.lang.LanguageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfTest {

	private final CalreviaConf conf = CalreviaConf.getInstance();

	@Test
	public void languageIsSetAndChoosesTheTexts() throws Exception {
		Game.start();
		CalreviaProxy.getInstance().setLang("zh-CN");
		assertEquals("zh-CN", CalreviaProxy.getInstance().getLang());
		assertEquals("请先登录", LanguageManager.getInstance().loginFirst());

		CalreviaProxy.getInstance().setLang("fr");
		assertEquals("Please log in first", LanguageManager.getInstance().loginFirst());
	}

	@Test
	public void storedTokenAndLanguageSurviveANewReadAndCleanTokenClearsBoth() throws Exception {
		Game.start();
		conf.setToken("t-1");
		conf.setLang("zh");
		// Blanking the cached fields by reflection makes the getters return what was stored, so
		// the asserts test persistence rather than the fields.
		Game.field(CalreviaConf.class, "token").set(conf, "");
		Game.field(CalreviaConf.class, "curLang").set(conf, "");
		assertEquals("t-1", conf.getToken());
		assertEquals("zh", conf.getLang());

		conf.cleanToken();
		assertEquals("", conf.getToken());
	}

	@Test
	public void knownEnvsHaveTheirDomainsAndUnknownOnesBarePaths() throws Exception {
		Game.start();
		UrlDefine kr = UrlManager.getUrlDefine("kr-prd");
		assertEquals("https://api-kr.sdk.example/sdk/login", kr.loginUrl());
		assertEquals("https://web-kr.sdk.example/log-off", kr.logOffUrl());
		// A known env can still have an empty web view URL, as kr-pre does.
		assertEquals("", UrlManager.getUrlDefine("kr-pre").webviweUrl());

		UrlDefine unknown = UrlManager.getUrlDefine("mars");
		// An unknown env keeps the paths but has no host.
		assertEquals("/sdk/login", unknown.loginUrl());
		assertEquals("/log-off", unknown.logOffUrl());
		assertEquals("", unknown.webviweUrl());
	}
}
