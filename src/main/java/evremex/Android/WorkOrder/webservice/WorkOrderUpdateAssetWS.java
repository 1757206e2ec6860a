/*
 * Sends an asset's new tag to the server and reads back only a result status. setParameters fills
 * the shared _params map with the request type, the asset's server id and its new tag, and webAPI
 * gives the endpoint path. parse runs the XML reply through a SAX handler and copies its error
 * code and message into the inherited fields. Any failure while parsing becomes an
 * ApplicationError carrying the exception's message.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.handler.WorkOrderUpdateAssetHandler;

/**
 * Request to update an asset's tag
 * @see WorkOrderUpdateAssetHandler
 */
public class WorkOrderUpdateAssetWS extends BaseWebServiceClass {

    /**
     * Set once in the constructor and read by setParameters for both the id and the tag, so a null
     * asset makes setParameters throw.
     */
    private Asset mAsset;


    public WorkOrderUpdateAssetWS(Context context, final Asset asset) {
        super(context);

        mAsset = asset;

    }

    @Override
    protected void setParameters() throws Exception {
        _params.put("requestType", RequestTypeEnum.WorkOrderUpdateAsset.toString());
        // The server id goes out as decimal text, e.g. 42 becomes "42".
        _params.put("assetId", Long.toString( mAsset.getServerId()));
        _params.put("assetTag", mAsset.getAssetTagNew());
    }

    @Override
    protected ResponseResult parse(InputStream stream) {
        try{
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser parser = factory.newSAXParser();
            final XMLReader reader = parser.getXMLReader();

            final WorkOrderUpdateAssetHandler handler = new WorkOrderUpdateAssetHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));

            _errCode = handler.getErrorCode();
            _errMsg = handler.getErrorMessage();
        }
        catch (Exception e) {
            // Parser setup, I/O and SAX errors all land here, so parse never throws and the
            // returned result holds either the handler's status or this failure.
            _errCode = ResponseErrorCodeEnum.ApplicationError.index();
            _errMsg = e.getMessage();
        }

        return ( new ResponseResult(_errCode, _errMsg));
    }

    @Override
    protected String webAPI() {
        return "fixedasset/tag/update";
    }
}
