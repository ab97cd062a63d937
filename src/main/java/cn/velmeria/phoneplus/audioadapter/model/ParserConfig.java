/*
 * Builds an AudioConfig from XML by walking pull-parser events and keeping the current config and
 * module as state. A config tag creates the object and reads its optional stream attributes, a
 * module tag attaches a module to that config, and a function tag attaches to the latest module.
 * Unknown tags are ignored.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * 解析XML格式的音频策略配置：
 * &lt;config streamType="0" ringStreamType="2"&gt;
 *     &lt;module name="speakerOn"&gt;&lt;function name="setSpeakerphoneOn" value="1"/&gt;&lt;/module&gt;
 * &lt;/config&gt;
 */
public class ParserConfig
{
	/**
	 * 无法读取的输入会抛出异常
	 */
	public static AudioConfig parse(InputStream instream) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");
		AudioConfig config = null;
		AudioModule module = null;
		int event = parser.getEventType();
		while(event != XmlPullParser.END_DOCUMENT)
		{
			if(event == XmlPullParser.START_TAG)
			{
				String tag = parser.getName();
				if("config".equals(tag))
				{
					// A second config element starts a fresh object and drops the modules read
					// before it.
					config = new AudioConfig();
					String streamType = parser.getAttributeValue(null, "streamType");
					if(streamType != null)
						config.setStreamType(Integer.parseInt(streamType));
					String ringStreamType = parser.getAttributeValue(null, "ringStreamType");
					if(ringStreamType != null)
						config.setRingStreamType(Integer.parseInt(ringStreamType));
				}
				else if("module".equals(tag))
				{
					// Needs an earlier config tag; otherwise config is null and this throws
					// NullPointerException.
					module = new AudioModule(parser.getAttributeValue(null, "name"));
					config.addModule(module);
				}
				else if("function".equals(tag))
				{
					module.addFunction(AudioFunctionFactory.create(parser.getAttributeValue(null, "name"),
							Integer.parseInt(parser.getAttributeValue(null, "value"))));
				}
			}
			event = parser.next();
		}
		// Reached by an empty document or one without a config element.
		if(config == null)
		{
			throw new IllegalArgumentException("no config element");
		}
		return config;
	}
}
