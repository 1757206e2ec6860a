/*
 * Fetches the user-defined field lookups for one work order and index. setParameters puts the
 * request type, the index as text and the work order code into _params, and webAPI names the
 * endpoint. parse feeds the XML reply to a SAX handler, copies its status into the inherited error
 * fields, and keeps the handler's list only when that status is Ok. Callers read the list through
 * getList after parse has run.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.setup.UserDefinedLookup;
import evremex.Android.WorkOrder.handler.WorkOrderUserDefinedHandler;

/**
 * Request to get user defined fields
 * @see WorkOrderUserDefinedHandler
 */
public class WorkOrderUserDefinedWS extends BaseWebServiceClass {

    private int mIndex;
    private String mWOCode;
    /**
     * Null until a reply parses with an Ok status, so on a fresh instance getList returns null
     * after any failure.
     */
    private ArrayList<UserDefinedLookup> mList;

    public WorkOrderUserDefinedWS(Context context, int index, final String woCode) {
        super(context);

        mIndex = index;
        mWOCode = woCode;
    }

    public ArrayList<UserDefinedLookup> getList() {
        return mList;
    }

    @Override
    protected void setParameters() throws Exception {
        _params.put("requestType", RequestTypeEnum.WorkOrderUserDefined.toString());
        // The index is sent as decimal text, e.g. 3 becomes "3".
        _params.put("index", Integer.toString(mIndex));
        _params.put("woId", mWOCode);
    }

    @Override
    protected ResponseResult parse(InputStream stream) {
        try{
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser parser = factory.newSAXParser();
            final XMLReader reader = parser.getXMLReader();

            final WorkOrderUserDefinedHandler handler = new WorkOrderUserDefinedHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));

            _errCode = handler.getErrorCode();
            _errMsg = handler.getErrorMessage();

            // The handler's list is taken only on success; an error reply or an exception leaves
            // mList as it was.
            if(_errCode == ResponseErrorCodeEnum.Ok.index()) {
                mList = handler.getList();
            }
        }
        catch (Exception e) {
            // Any parser or stream failure is turned into an ApplicationError with the exception's
            // message instead of being thrown.
            _errCode = ResponseErrorCodeEnum.ApplicationError.index();
            _errMsg = e.getMessage();
        }

        return ( new ResponseResult(_errCode, _errMsg));
    }


    @Override
    protected String webAPI() {
        return "workorders/userdefined/get";
    }
}
