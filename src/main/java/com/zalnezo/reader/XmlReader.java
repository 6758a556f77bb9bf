/*
 * Maps each XML record from the input format to one HBase row. XmlReaderExtractValues walks the
 * record with a StAX reader and collects a (name, text) pair for each column element not marked
 * null; it returns null when parsing fails. The mapper counts a null result under ERROR and still
 * passes the list to CommonReaderHBaseInsertRow, which writes nothing for null.
 */
package com.zalnezo.reader;

import com.zalnezo.Params;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class XmlReader extends CommonReader
{
    public static class XmlMapper extends Mapper<LongWritable, Text, Text, Text>
    {
        protected void setup(Context context) throws IOException, InterruptedException
        {
            CommonReaderInit(context.getConfiguration());
        }

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException
        {
            ArrayList<Pair<String, String>> listRowValues = XmlReaderExtractValues(value);

            // a record that does not parse is counted as an error and not written
            if (listRowValues == null)
                context.getCounter(JsonReader.Counters.ERROR).increment(1);

            CommonReaderHBaseInsertRow(context, listRowValues);
        }
    }

    /**
     * Extracts the column values from an XML record
     * 
     * @param txtXmlDoc
     *            The input value
     * @return The list of column name -> value pairs, or null when the record does not parse
     */
    protected static ArrayList<Pair<String, String>> XmlReaderExtractValues(Text txtXmlDoc)
    {
        ArrayList<Pair<String, String>> listCurrentValues = new ArrayList<Pair<String, String>>();

        // currentElement tracks the open element so that only text inside a column element is
        // taken; strColumnName holds the name of the latest column element and is not reset
        // between elements.
        String currentElement = "";
        String strColumnName = "";

        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Coalescing joins adjacent text and CDATA into one event, so a value split by a CDATA
            // section still reaches the pair whole.
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            // Records are parsed with DTD processing and external entity resolution turned off.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            XMLStreamReader xmlReader = factory.createXMLStreamReader(new ByteArrayInputStream(txtXmlDoc.toString()
                    .getBytes(StandardCharsets.UTF_8)));

            while (xmlReader.hasNext())
            {
                int code = xmlReader.next();

                switch (code)
                {
                case XMLStreamConstants.START_ELEMENT:
                    currentElement = xmlReader.getLocalName();
                    if (currentElement.equalsIgnoreCase(Params.XML_COLUMN_TAG))
                    {
                        // need to cycle thru attributes to get column name and its null attribute (optional)
                        boolean boNullValue = false;
                        if (xmlReader.getAttributeCount() > 0)
                        {
                            for (int i = 0; i < xmlReader.getAttributeCount(); i++)
                            {
                                if (xmlReader.getAttributeLocalName(i).equalsIgnoreCase(Params.XML_COL_NAME_ATTRIB))
                                {
                                    // A column element without a name attribute reuses the
                                    // previous column's name, e.g. <column
                                    // name="a">1</column><column>2</column> gives the pairs (a,2)
                                    // and (a,"").
                                    strColumnName = xmlReader.getAttributeValue(i);
                                }
                                else if (xmlReader.getAttributeLocalName(i).equalsIgnoreCase(Params.XML_NULL_ATTRIB)
                                        && xmlReader.getAttributeValue(i).equalsIgnoreCase(String.valueOf(true)))
                                {
                                    boNullValue = true;
                                }
                            }
                        }

                        // A null attribute of "true", in any letter case, leaves the column out;
                        // any other column gets a pair with an empty value, so <column name="b"/>
                        // yields (b,"").
                        if (boNullValue == false)
                            listCurrentValues.add(new Pair<String, String>(strColumnName, ""));
                    }

                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // Clearing it keeps whitespace after </column> from overwriting the last
                    // value.
                    currentElement = "";
                    break;

                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    if (currentElement.equalsIgnoreCase(Params.XML_COLUMN_TAG))
                    {
                        for (Pair<String, String> pairColValue : listCurrentValues)
                        {
                            // Names match case-insensitively, and the text goes to the first pair
                            // with that name.
                            if (strColumnName.equalsIgnoreCase(pairColValue.getFirst()))
                            {
                                pairColValue.setSecond(xmlReader.getText());
                                break;
                            }
                        }
                    }

                default:
                    break;
                }
            }
            xmlReader.close();
        }
        catch (Exception e)
        {
            // On a parse error no pairs are returned, so no part of the record is written.
            e.printStackTrace();
            listCurrentValues = null;
        }

        return listCurrentValues;
    }

}
