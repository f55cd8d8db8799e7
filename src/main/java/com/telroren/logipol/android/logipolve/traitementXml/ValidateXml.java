package com.telroren.logipol.android.logipolve.traitementXml;

import com.telroren.logipol.android.logipolve.Constants;

import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Validation des MIF par leur schema XSD. The schemas are looked for in Constants.DIR_XSD, which
 * must be set (Constants.init) before the object is created; callers validate only when the file
 * exists.
 */
public class ValidateXml {

	/**
	 * Schema of the initial MIF (root MIFVAOInfoInitiale).
	 */
	public File mifVaoInit = new File(Constants.DIR_XSD, "MIFVAOInfoInitiale.xsd");

	/**
	 * Schema of the saisine (root MIFVAOInfoComplementaire).
	 */
	public File mifVaoCompl = new File(Constants.DIR_XSD, "MIFVAOInfoComplementaire.xsd");

	/**
	 * True when xml is valid against the schema xsd. Any error, in the schema or in the document,
	 * is printed and gives false.
	 */
	public boolean validate(String xml, File xsd) {
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.newSchema(xsd).newValidator().validate(new StreamSource(new StringReader(xml)));
			return true;
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
