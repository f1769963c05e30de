/*
 * Keeps a list of any length in blocks of 250000 elements, holding two blocks in memory at once
 * (array1 and array2, with their block numbers) and serializing the others to cache files named
 * after the list and the block number. add appends only to the block numbered lastArrayIndex,
 * first pulling it into memory through get, and when that block overflows it saves it and starts
 * the next block in array2. get swaps a missing block into array2, moving array2's old block into
 * array1 and dropping array1's, after saving whichever of them is the last block. size and toArray
 * build on those two.
 */
package com.fendelix.free;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SmartArrayListPro<T> implements List<T> {

   ArrayList<ArrayList<T>> arrays = new ArrayList<ArrayList<T>>();
   public static Context context=null;
   String name="sarray";
   // The app's own cache folder (Android points java.io.tmpdir there), which no other app can write or read.
   final String folder=System.getProperty("java.io.tmpdir")+"/";
   /**
    * Elements per block; position p lives in block p/250000 at offset p%250000.
    */
   final int MAX_ARRAY_SIZE=250000;
   /**
    * Every block below this number is full.
    */
   int lastArrayIndex=0; // how many arrays have been filled
   boolean array1Written=false;
   ArrayList<T> array1 = new ArrayList<T>();
   ArrayList<T> array2 = new ArrayList<T>();
   /**
    * Block numbers held by array1 and array2; they start as blocks 0 and 1, which stay in memory
    * until the third block begins.
    */
   int currentArray1Index = 0;
   int currentArray2Index = 1;
   
   public SmartArrayListPro(String name) {
      super();
      this.name=name;
   }

   /**
    * Makes sure one slot holds the last block, loading it through get at its first position when
    * neither does. Example: with lastArrayIndex 3 and slots 0 and 1, it calls get(750000), which
    * reads file 3 into array2. Returns false if the load did not bring it in.
    */
   private boolean loadLastArray() {
      if (currentArray1Index!=lastArrayIndex&&currentArray2Index!=lastArrayIndex)
         get(lastArrayIndex*MAX_ARRAY_SIZE);
      return currentArray1Index==lastArrayIndex||currentArray2Index==lastArrayIndex;
   }

   public boolean add(T object) {
      if (!loadLastArray())
         return false;
      // Appends to whichever slot holds the last block while it has room; a full block advances
      // lastArrayIndex, which may then match the other slot.
      if (currentArray1Index==lastArrayIndex) {
         if (array1.size()<MAX_ARRAY_SIZE) {
            array1.add(object);
            return true;
         }
         lastArrayIndex++;
      }
      if (currentArray2Index==lastArrayIndex) {
         if (array2.size()<MAX_ARRAY_SIZE) {
            array2.add(object);
            return true;
         }
         lastArrayIndex++;
      }
      
      // Reached only when the last block just filled: save it, then make array2 the new last block
      // holding just the object.
      try {
         // The first time the third block starts, block 0 is still in array1 and may never have
         // been written, so it is saved before block 1.
         if (lastArrayIndex==2&&currentArray1Index==0) {
            Log.d("xx","Saving '"+name+"_"+0+"' ...");
            ObjectOutputStream oos = new 
             ObjectOutputStream(new FileOutputStream(folder+name+"_"+Integer.toString(0)));
            try {
               oos.writeObject(array1);
               oos.flush();
            } finally {
               oos.close();
            }
         }
         Log.d("xx","Saving '"+name+"_"+Integer.toString(lastArrayIndex-1)+"' ...");
         ObjectOutputStream oos = new 
          ObjectOutputStream(new FileOutputStream(folder+name+"_"+Integer.toString(lastArrayIndex-1)));
         try {
            // Block lastArrayIndex-1 is the one that just overflowed, in whichever slot holds it.
            oos.writeObject(currentArray1Index==lastArrayIndex-1 ? array1 : array2);
            oos.flush();
         } finally {
            oos.close();
         }
         currentArray2Index=lastArrayIndex;
         array2.clear();
         array2.add(object);
      }
      catch(Exception ex) {
         // lastArrayIndex steps back to the block that could not be saved, and the object is not
         // added.
         Log.e("xx","Saving '"+name+"_"+Integer.toString(lastArrayIndex-1)+"' failed",ex);
         lastArrayIndex--;
         return false;
      }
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
      // Resets to the starting layout of blocks 0 and 1 in memory; block files stay on disk.
      array1.clear();
      array2.clear();
      currentArray1Index=0;
      currentArray2Index=1;
      lastArrayIndex=0;
   }

   @Override
   public boolean contains(Object object) {
      return false;
   }

   @Override
   public boolean containsAll(Collection<?> collection) {
      return false;
   }

   @Override
   public T get(int location) {
      // Example: position 600000 gives block 2 and offset 100000.
      Integer i = location/MAX_ARRAY_SIZE;
      Integer i2 = location - i*MAX_ARRAY_SIZE;
      if (i!=currentArray1Index&&i!=currentArray2Index) {
      }

      
      // A block in neither slot is loaded into array2, array1 takes array2's old block and
      // array1's block leaves memory, so a slot holding the last block, which may have unsaved
      // adds, is saved first.
      if (i!=currentArray1Index&&i!=currentArray2Index) {
       // read the requested array
         if (currentArray1Index==lastArrayIndex||lastArrayIndex<2) {
            Log.d("xx","Saving '"+name+"_"+Integer.toString(currentArray1Index)+"' ...");
            try {
               ObjectOutputStream oos = new 
                ObjectOutputStream(new FileOutputStream(folder+name+"_"+Integer.toString(currentArray1Index)));
               try {
                  oos.writeObject(array1);
                  oos.flush();
               } finally {
                  oos.close();
               }
            } catch (IOException e) {
               Log.e("xx","Saving '"+name+"_"+Integer.toString(currentArray1Index)+"' failed",e);
               // A failed save of array1 returns null and leaves both slots as they were.
               return null;
            }
         }
         if (currentArray2Index==lastArrayIndex) {
            Log.d("xx","Saving '"+name+"_"+Integer.toString(currentArray2Index)+"' ...");
            try {
               ObjectOutputStream oos = new 
                ObjectOutputStream(new FileOutputStream(folder+name+"_"+Integer.toString(currentArray2Index)));
               try {
                  oos.writeObject(array2);
                  oos.flush();
               } finally {
                  oos.close();
               }
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         // The slots shift only after readObject succeeds, so a failed load keeps both blocks and
         // the method returns null below.
         try {
            Log.d("xx","Loading '"+name+"_"+Integer.toString(i)+"' ...");
            ObjectInputStream ois = new 
                ObjectInputStream(new FileInputStream(folder+name+"_"+Integer.toString(i)));
                try {
                   ArrayList<T> loaded =(ArrayList<T>)ois.readObject();
                   array1=array2;
                   currentArray1Index=currentArray2Index;
                   array2 = loaded;
                   currentArray2Index=i;
                } finally {
                   ois.close();
                }
         }
         catch(Exception ex) {
            Log.e("xx","Loading '"+name+"_"+Integer.toString(i)+"' failed",ex);
         }
      }

      if (i==currentArray1Index)
         return array1.get(i2);
      else if (i==currentArray2Index)
         return array2.get(i2);
      else
         return null;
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
      // Brings the last block into a slot so its length can be read.
      loadLastArray();
      // Example: lastArrayIndex 3 with 10 elements in the last block gives 3*250000+10 = 750010;
      // below 2 the two in-memory blocks are simply summed.
      return lastArrayIndex<2 ? array1.size()+array2.size() : lastArrayIndex*MAX_ARRAY_SIZE+(currentArray1Index==lastArrayIndex ? array1.size() : array2.size());
   }

   @Override
   public List<T> subList(int start, int end) {
      return null;
   }

   @Override
   public Object[] toArray() {
      Object[] result = new Object[size()];
      // Reading in ascending order loads each stored block once, keeping the previous block in
      // array1.
      for (int j=0;j<result.length;j++)
         result[j]=get(j);
      return result;
   }

   @Override
   public <T> T[] toArray(T[] array) {
      return null;
   }

}
