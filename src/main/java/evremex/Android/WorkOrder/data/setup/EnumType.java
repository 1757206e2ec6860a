/*
 * Simple mutable pair of a node name and its value. Both are set in the constructor and can be
 * replaced through the setters.
 */
package evremex.Android.WorkOrder.data.setup;

public class EnumType {
    private String mNodeName;
    private String mNodeValue;

    public EnumType(String nodeName, String nodeValue) {
        this.mNodeName = nodeName;
        this.mNodeValue = nodeValue;
    }

    public String getNodeName() {
        return mNodeName;
    }

    public void setNodeName(String nodeName) {
        this.mNodeName = nodeName;
    }

    public String getNodeValue() {
        return mNodeValue;
    }

    public void setNodeValue(String nodeValue) {
        this.mNodeValue = nodeValue;
    }
}
