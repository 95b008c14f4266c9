package ca.ubc.magic.osgibroker.workgroups;

import java.util.Map;

/**
 * A file uploaded to a topic, and the broker url that serves its bytes.
 */
public class TopicContent {
	
	private String m_fileName;
	private long m_fileSize;
	private String m_fileContentType;
	private String m_url;
	
	TopicContent(Map<String, String> record) {
		m_fileName = record.get("name");
		// A missing or non-numeric size throws NumberFormatException, failing the whole query.
		m_fileSize = Long.parseLong(record.get("size"));
		m_fileContentType = record.get("type");
		m_url = record.get("url");
	}
	
	public String getFileName() {
		return m_fileName;
	}
	
	public long getFileSize() {
		return m_fileSize;
	}
	
	public String getFileContentType() {
		return m_fileContentType;
	}
	
	public String getUrl() {
		return m_url;
	}
}
