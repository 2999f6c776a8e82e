package com.alvovik.peeem.service.protocol;

/*
Same data as ADD
 */
public class AOK extends ADD {
}
