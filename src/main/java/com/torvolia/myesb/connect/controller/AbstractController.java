package com.torvolia.myesb.connect.controller;

/**
 * Abstract to guide controller implementation.
 * 
 */
public abstract class AbstractController {

}
