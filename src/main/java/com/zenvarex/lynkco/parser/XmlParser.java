/*
 * Fills a new instance of the requested class from an XML string, using one XStream set up with
 * its default security rules.
 */
package com.zenvarex.lynkco.parser;

import com.thoughtworks.xstream.XStream;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class XmlParser extends Parser {
    private XStream mXStream;

    public XmlParser() {
        mXStream = new XStream();
        XStream.setupDefaultSecurity(mXStream);
    }

    @Override
    public <T> T parse(String xmlStr, Class<T> objClass) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        mXStream.processAnnotations(objClass);
        mXStream.allowTypes(new Class[]{objClass});
        // The class needs a no-argument constructor that can be called here, or reflection throws;
        // XStream then writes the XML into that object.
        Constructor<T> constructor = objClass.getDeclaredConstructor();
        T obj = constructor.newInstance();
        return (T) mXStream.fromXML(xmlStr, obj);
    }
}
