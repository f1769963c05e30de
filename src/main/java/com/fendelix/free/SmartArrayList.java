/*
 * Keeps a list of any length while holding only one block of up to 5000 elements in memory,
 * serializing the other blocks to cache files named after the list's name, an underscore and the
 * block number. add only appends to the last block, reloading it from its file first if a get had
 * swapped another block in. get swaps in whichever block holds the requested position, saving the
 * unsaved last block before it is replaced. size derives the count from the number of full blocks
 * plus the last block's length, so the block fields must stay in step across these calls.
 */
package com.fendelix.free;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SmartArrayList<T> implements List<T> {

   ArrayList<ArrayList<T>> arrays = new ArrayList<ArrayList<T>>();
   public static Context context=null;
   String name="sarray";
   // The app's own cache folder (Android points java.io.tmpdir there), which no other app can write or read.
   final String folder=System.getProperty("java.io.tmpdir")+"/";
   /**
    * Elements per block; every block file except the last holds exactly this many, which get
    * relies on to turn a position into a block number and offset.
    */
   final int MAX_ARRAY_SIZE=5000;
   int lastArrayIndex=0; // how many arrays have been filled
   int currentArrayIndex=0; // which array is currently set (in file, xarray)
   /**
    * False while the last block has changes not yet on disk; while it is false, xarray holds the
    * last block, because add and clear leave currentArrayIndex equal to lastArrayIndex.
    */
   boolean lastArrayWritten=false;
   /**
    * Used by size when another block has replaced the last one in xarray.
    */
   int lastArraySize=0; // size of the last array when it was last saved
   
   public SmartArrayList(String name) {
      super();
      this.name=name;
      xarray = new ArrayList<T>();
   }

   /**
    * Appends to the last block; when that block already holds 5000 elements, it is saved to its
    * file and xarray is reused, empty, as the next block. Example: the 5001st add writes block 0,
    * moves both indices to 1 and stores the element at offset 0 of block 1. A failed read or write
    * is rethrown as a RuntimeException.
    */
   public boolean add(T object) {
      // A get may have left an earlier block in xarray; the last block's file exists in that case,
      // since get saves it before swapping it out.
      if (currentArrayIndex!=lastArrayIndex) {
         try {
            xarray = loadArray(lastArrayIndex);
            currentArrayIndex=lastArrayIndex;
         }
         catch(Exception ex) {
            throw new RuntimeException(ex);
         }
      }
      
      if (xarray.size()>=MAX_ARRAY_SIZE) {
         FileOutputStream fos = null;
         try {
            Log.d("xx","Saving '"+name+"_"+Integer.toString(lastArrayIndex)+"' ...");
            fos = new FileOutputStream(folder+name+"_"+Integer.toString(lastArrayIndex));
            ObjectOutputStream oos = new 
             ObjectOutputStream(fos);
            oos.writeObject(xarray);
            oos.flush();
            oos.close();        
          }
         catch(Exception ex) {
            throw new RuntimeException(ex);
         }
         finally {
            if (fos!=null) try { fos.close(); } catch(Exception e) {}
         }
         lastArrayIndex++;
         currentArrayIndex++;
         xarray.clear();
      }
      xarray.add(object);
      lastArrayWritten=false;
      return true;
   }

   @Override
   public void add(int location, T object) {
      
   }

   @Override
   public boolean addAll(Collection<? extends T> collection) {
      return false;
   }

   @Override
   public boolean addAll(int index, Collection<? extends T> collection) {
      return false;
   }

   @Override
   public void clear() {
      // Only the in-memory state is reset; block files stay on disk and are overwritten as blocks
      // fill again.
      lastArrayIndex=0;
      currentArrayIndex=0;
      lastArrayWritten=false;
      xarray.clear();
   }

   @Override
   public boolean contains(Object object) {
      return false;
   }

   @Override
   public boolean containsAll(Collection<?> collection) {
      return false;
   }

   /**
    * The one block held in memory, numbered currentArrayIndex.
    */
   ArrayList<T> xarray;
   
   @Override
   public T get(int location) {
      // Example: position 12345 gives block 2 and offset 12345 - 10000 = 2345.
      Integer i = location/MAX_ARRAY_SIZE;
      Integer i2 = location - i*MAX_ARRAY_SIZE;
      
      // Before leaving the last block, write it out so add and later gets can reload it;
      // lastArraySize keeps its length for size.
      if (i!=lastArrayIndex&&!lastArrayWritten) {
         FileOutputStream fos = null;
         try {
            Log.d("xx","Saving '"+name+"_"+Integer.toString(lastArrayIndex)+"' ...");
            fos = new FileOutputStream(folder+name+"_"+Integer.toString(lastArrayIndex));
            ObjectOutputStream oos = new 
             ObjectOutputStream(fos);
            oos.writeObject(xarray);
            oos.flush();
            oos.close();      
            lastArrayWritten=true;
            lastArraySize=xarray.size();
          }
            catch(Exception ex) {
            throw new RuntimeException(ex);
         }
         finally {
            if (fos!=null) try { fos.close(); } catch(Exception e) {}
         }
      }
      // Runs of gets within one block read no file.
      if (i!=currentArrayIndex) {
         // read the requested array
         try {
            Log.d("xx","Loading '"+name+"_"+Integer.toString(i)+"' ...");
                xarray = loadArray(i);
                currentArrayIndex=i;
         }
         catch(Exception ex) {          
            throw new RuntimeException(ex);
         }
         // and set xarray to be it
      }
      
      T o = xarray.get(i2);
      return o;
   }

   private ArrayList<T> loadArray(int index) throws Exception {
      FileInputStream fis = new FileInputStream(folder+name+"_"+Integer.toString(index));
      try {
         return (ArrayList<T>)new ObjectInputStream(fis).readObject();
      }
      finally {
         fis.close();
      }
   }

   @Override
   public int indexOf(Object object) {
      return 0;
   }

   @Override
   public boolean isEmpty() {
      return false;
   }

   @Override
   public Iterator<T> iterator() {
      return null;
   }

   @Override
   public int lastIndexOf(Object object) {
      return 0;
   }

   @Override
   public ListIterator<T> listIterator() {
      return null;
   }

   @Override
   public ListIterator<T> listIterator(int location) {
      return null;
   }

   @Override
   public T remove(int location) {
      return null;
   }

   @Override
   public boolean remove(Object object) {
      return false;
   }

   @Override
   public boolean removeAll(Collection<?> collection) {
      return false;
   }

   @Override
   public boolean retainAll(Collection<?> collection) {
      return false;
   }

   @Override
   public T set(int location, T object) {
      return null;
   }

   @Override
   public int size() {
      // Example: two full blocks and 300 elements in the last block give 2*5000+300 = 10300,
      // whether the last block is in xarray or only on disk.
      return lastArrayIndex*MAX_ARRAY_SIZE+(currentArrayIndex==lastArrayIndex?xarray.size():lastArraySize);
   }

   @Override
   public List<T> subList(int start, int end) {
      return null;
   }

   @Override
   public Object[] toArray() {
      Object[] result = new Object[size()];
      // Ascending order means each block file is read once as the loop crosses into it.
      for (int n=0;n<result.length;n++) result[n]=get(n);
      return result;
   }

   @Override
   public <T> T[] toArray(T[] array) {
      return null;
   }

}
