// Stand-in for the Facebook SDK's GraphResponse: the app reads the JSON handed beside it, not this.
package com.facebook;

public class GraphResponse {
}
