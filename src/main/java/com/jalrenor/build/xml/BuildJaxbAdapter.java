package com.jalrenor.build.xml;

import com.jalrenor.build.api.ImportableExportableBuild;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.NonNull;

import org.apache.commons.io.input.CloseShieldInputStream;

/**
 * Reads a legacy build export file ({@code builds/**}{@code /build*.xml}) into an {@link ImportableExportableBuild}.
 * <p>
 * The files come from outside, so they are parsed without DTDs and external entities. The root element's name is not
 * checked: its content is bound to {@link ImportableExportableBuild} whatever it is called.
 * One instance may be shared: the JAXB context is thread-safe, and each call uses its own unmarshaller.
 */
public class BuildJaxbAdapter {
    private final JAXBContext context;
    private final XMLInputFactory inputFactory;

    public BuildJaxbAdapter() {
        try {
            context = JAXBContext.newInstance(ImportableExportableBuild.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("Could not create the JAXB context of the build export", e);
        }
        inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    /**
     * Reads one build export document. The stream is left open for the caller to close.
     *
     * @param in the XML document
     * @return the build it describes
     * @throws JAXBException      if the document does not describe a build
     * @throws XMLStreamException if the document is not well-formed XML (or declares a DTD)
     */
    @NonNull
    public ImportableExportableBuild fromXML(@NonNull InputStream in) throws JAXBException, XMLStreamException {
        XMLStreamReader reader;
        synchronized (inputFactory) {
            // the parser closes its input at the end of the document: shield the caller's stream
            reader = inputFactory.createXMLStreamReader(CloseShieldInputStream.wrap(in));
        }
        try {
            Unmarshaller unmarshaller = context.createUnmarshaller();
            ImportableExportableBuild build = unmarshaller.unmarshal(reader, ImportableExportableBuild.class).getValue();
            if (build == null) {
                throw new JAXBException("The document holds no build");
            }
            return build;
        } finally {
            reader.close();
        }
    }
}
