/*
 * A batch of offered files with sender, receiver and an optional Wi-Fi Direct connect request.
 */
package com.iqiyi.amoeba.sdk.device;

import java.util.ArrayList;
import java.util.List;

public class ResourceList {
    public String listId;
    public String fromId;
    public String toId;
    public String fromName;
    public boolean needConnect;
    public List<ResourceData> files = new ArrayList<ResourceData>();
    public Object payload;
}
