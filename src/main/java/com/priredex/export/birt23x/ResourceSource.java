/*
 * Describes a resource that can be opened as a stream and identified by its path, MIME type, name
 * and key.
 */
package com.priredex.export.birt23x;

import java.io.InputStream;

interface ResourceSource {
  
  InputStream open() throws StreamException;
  String getPath();
  String getMimeType();
  
  String getName();
  
  String getKey();

}
