package com.alvovik.peeem.service.protocol;

/*
Message EWR
CMD Data
 PMID 8 bytesHEX
 */
public class EWR extends BWR {
}
