/*
 * Keeps a pool of compiled XSLT stylesheets per path so that each one is used by one thread at a
 * time. getStylesheet hands out a free entry, or compiles a new one, and marks it with the calling
 * thread; releaseStylesheet, called by that same thread, frees it again. Both methods are
 * synchronized on the source. Two maps, one keyed by path and one by base URI, point at the same
 * entry list, so release can find a stylesheet from its URI alone.
 */
package com.novell.forgotpassword.mail;

import com.novell.xml.dom.NodeImpl;
import com.novell.xsl.ErrorHandler;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;

public
class StylesheetSource extends XmlDocumentSource
   {
   private Map mapByPath = new TreeMap();
   private Map mapByURI = new TreeMap();

   public StylesheetSource(String dnBase, File pathBase)
      {
      super(dnBase, pathBase);
      }

   public synchronized
   Stylesheet getStylesheet(String path)
      throws IOException
      {
      // look for an available cached stylesheet
      List stylesheetList = (List) mapByPath.get(path);
      if (stylesheetList != null)
      {
         Iterator it = stylesheetList.iterator();
         StylesheetEntry entry;
         Thread usingThread;
         while (it.hasNext())
         {
            entry = (StylesheetEntry) it.next();
            // An entry is reusable when it is free, already held by this thread, or held by a
            // thread that has ended, so a stylesheet left unreleased by a dead thread is
            // reclaimed.
            if ( ((usingThread = entry.getInUse()) == null) ||
               (usingThread == Thread.currentThread()) ||
               (usingThread.isAlive() == false) )
            {
               // unused, already held by the current thread,
               // or its owning thread has died
               entry.setInUse(Thread.currentThread());
               return entry.getStylesheet();
            }
         }
      }

      //OK, need to create one from scratch
      StylesheetEntry newEntry = new StylesheetEntry(constructStylesheet(path));
      // The first compile for a path registers the list under both the path and the stylesheet's
      // base URI; later compiles for that path only append to it.
      if (stylesheetList == null )
      {
         stylesheetList = new LinkedList();
         mapByPath.put(path, stylesheetList);
         mapByURI.put(newEntry.getStylesheet().getBaseURI().toString(),
                      stylesheetList);
      }
      stylesheetList.add(newEntry);
      newEntry.setInUse(Thread.currentThread());
      return newEntry.getStylesheet();
   }

   public synchronized
   void releaseStylesheet(Stylesheet stylesheet)
   {
      List stylesheetList = (List) mapByURI.get(
         stylesheet.getBaseURI().toString());
      // Unknown stylesheets, and stylesheets held by another thread, are ignored without error.
      if (stylesheetList == null )
      {
         //invalid parameter
         return;
      }

      int count = 0;
      ListIterator it = stylesheetList.listIterator();
      StylesheetEntry entry;
      while (it.hasNext())
      {
         entry = (StylesheetEntry) it.next();
         if (entry.getStylesheet() == stylesheet)
         {
            //found it
            if (entry.getInUse() != Thread.currentThread())
            {
               //invalid parameter
               return;
            }
            entry.resetInUse();
            // The released entry moves to the head of the list so the next getStylesheet for this
            // path finds a free entry first.
            if (count != 0)
            {
               //move to front of list
               it.remove();
               stylesheetList.add(0, entry);
            }
            return;
         }
         ++count;
      }
   }

   private
   Stylesheet constructStylesheet(String path) throws IOException
      {
      try
         {
         Document stylesheetSource = getXmlDocument(path);
         // Compiled with this class's class loader; the base URI, which also keys mapByURI, is set
         // from the parsed document before load, and XSL errors surface as IOException.
         Stylesheet stylesheet = new Stylesheet(this.getClass().getClassLoader());
         ErrorHandler oldErrorHandler = stylesheet.getErrorHandler();
         try
            {
            //newly loaded stylesheet, set the BaseURI to its location
            stylesheet.setBaseURI(((NodeImpl)stylesheetSource).getBaseURI());
            stylesheet.load(stylesheetSource);
            }
         finally
            {
            stylesheet.setErrorHandler(oldErrorHandler);
            }
         return stylesheet;
         }
      catch (XSLException e)
         {
         throw new IOException(e.toString());
         }
      }

   private static class StylesheetEntry
   {
      /**
       * The thread holding the stylesheet, or null when the entry is free.
       */
      private Stylesheet stylesheet;
      private Thread inUse;

      StylesheetEntry(Stylesheet stylesheet)
         {
         this.stylesheet = stylesheet;
         inUse = null;
         }

      Stylesheet getStylesheet()
         {
         return this.stylesheet;
         }

      Thread getInUse()
         {
         return this.inUse;
         }

      void setInUse(Thread thread)
         {
         this.inUse = thread;
         }

      void resetInUse()
         {
         this.inUse = null;
         }
   }
}
