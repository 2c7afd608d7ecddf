/*
 * Declares one empty class, with no members or behavior, in the viewmodel package.
 */
package com.example.magicplan.viewmodel

class `CanvasViewModel$$ExternalSyntheticApiModelOutline0`
