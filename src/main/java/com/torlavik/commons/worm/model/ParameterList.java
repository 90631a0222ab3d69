package com.torlavik.commons.worm.model;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Form parameters of a POST, in the order they are added.
 */
public class ParameterList extends ArrayList<NameValuePair> {

    /**
     * ArrayList is Serializable, so the subclass fixes its own id.
     */
    private static final long serialVersionUID = -2148563540398425735L;
}
