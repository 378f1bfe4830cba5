/*
 * Declares an empty class with no constructor parameters, fields or methods.
 */
package com.syrafen.coldchainpad

class ColdChainPadRoot
