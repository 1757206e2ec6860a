/*
 * Keeps one process-wide DistanceMatrix cache backed by Distance.xml in the assigned folder.
 * getCachedDistanceData loads it on first use with a SAX parse through DistanceMatrixHandler and
 * returns the same object on every later call. saveDistanceData writes the whole table back with
 * XMLBuilder and overwrites the file.
 */
package evremex.Android.WorkOrder.utility;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.DistanceMatrix;
import evremex.Android.WorkOrder.data.DistanceMatrixItem;
import evremex.Android.WorkOrder.handler.DistanceMatrixHandler;

public class DistanceMatrixUtility {
    private static final String FILENAME = "Distance.xml";
    /**
     * Null until the first load. Once set, it is never reset here.
     */
    private static DistanceMatrix mData;

    public static DistanceMatrix getCachedDistanceData() throws IOException {
        if(mData == null){
            // The object is cached before parsing. If parsing fails, the error is only printed,
            // the partly filled object stays cached, and later calls return it without rereading
            // the file.
            mData = new DistanceMatrix();

            FileInputStream distanceStream = null;

            try{
                File file = new File(Global.AssignedFolderPath() + File.separator + FILENAME);

                // When there is no file yet, for example on first run, the cache starts as an
                // empty table.
                if(!file.exists()){
                    mData.setDistanceMatrix(new Hashtable<>());
                    return mData;
                }

                distanceStream = new FileInputStream(file);

                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xr = parser.getXMLReader();

                // The handler fills mData directly as elements are read.
                xr.setContentHandler(new DistanceMatrixHandler(mData));
                xr.parse(new InputSource(distanceStream));
            } catch(Exception ex){
                ex.printStackTrace();
            } finally {
                // A failure while closing the stream propagates as IOException.
                if (distanceStream != null) {
                    distanceStream.close();
                }
            }

            return mData;
        }
        else{
            return mData;
        }
    }

    public static void saveDistanceData() throws IOException {
        // Nothing is written unless the data was loaded first.
        if(mData != null) {
            FileOutputStream outStream = null;

            try {
                XMLBuilder xml = new XMLBuilder();
                xml.addInitial();

                // The entry count is written as a size attribute.
                xml.addSingleTagWithInnerString("DistanceMatrixData", String.format(Locale.US, " size=\"%d\" ", mData.getDistanceMatrix().size()));

                Enumeration<Pair<LatLng, LatLng>> keys = mData.getDistanceMatrix().keys();
                while(keys.hasMoreElements()){
                    Pair<LatLng, LatLng> item = keys.nextElement();
                    // Locale.US keeps a decimal point whatever the device locale. %f keeps six
                    // decimals, so 45.1234567 is stored as 45.123457.
                    xml.addSingleTagWithInnerString("Item",
                            String.format(Locale.US, " lat1=\"%f\" lng1=\"%f\" lat2=\"%f\" lng2=\"%f\" ", item.first.latitude, item.first.longitude, item.second.latitude, item.second.longitude));

                    DistanceMatrixItem matrixItem = mData.getDistanceMatrix().get(item);
                    xml.addSingleTagWithNoInnerString("Status");
                    // The status is stored as its enum constant name.
                    xml.addSingleValue(matrixItem.getStatus().name());
                    xml.addEndTag("Status");

                    xml.addSingleTagWithNoInnerString("Distance");
                    xml.addSingleValue(String.valueOf(matrixItem.getDistance()));
                    xml.addEndTag("Distance");

                    xml.addSingleTagWithNoInnerString("Duration");
                    xml.addSingleValue(String.valueOf(matrixItem.getDuration()));
                    xml.addEndTag("Duration");

                    xml.addEndTag("Item");
                }

                xml.addEndTag("DistanceMatrixData");

                File file = new File(Global.AssignedFolderPath() + File.separator + FILENAME);
                if (!file.exists()) {
                    file.createNewFile();
                }

                // Opening with append false truncates the old contents.
                outStream = new FileOutputStream(file, false);
                outStream.write(xml.toString().getBytes("UTF-8"));
                outStream.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (outStream != null) {
                    outStream.close();
                }
            }
        }
    }
}
