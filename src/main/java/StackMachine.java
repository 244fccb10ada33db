/**
 * Stack interpreter state. Every stack cell has a type in opTypes and an index in opIndexes into
 * the value array for that type, so each per type count must always equal the number of live cells
 * of that type. Cells of types 7 and 8 use int storage.
 */
public final class StackMachine {

	String[] symbolNames;  // метки
	int[] symbolValues;
	int symbolCapacity = 400;
	int symbolCount = 0;

	int[] intVars; // значения переменные
	double[] doubleVars;
	String[] stringVars;

	int[] opTypes; // символические операции
	int[] opIndexes;
	String[] opNames;

	int intVarCapacity;
	int opCapacity;
	int intVarCount;
	int doubleVarCount;
	int stringVarCount;
	int opCount;

	int errorCode;

	String rest; //остатки просматриваемой строки
	String text; //текст программы
	int statementEnd;
	int arrayIndex;
	
	int intArrayCapacity;
	int doubleArrayCapacity; 
	int stringArrayCapacity;
	
	int[] intArray;
	double[] doubleArray;
	String[] stringArray;
	
	StackMachine() {
		symbolNames = new String[symbolCapacity];
		symbolValues = new int[symbolCapacity];
		intVarCapacity = 400;
		intVars = new int[intVarCapacity];
		doubleVars = new double[intVarCapacity];
		stringVars = new String[intVarCapacity];

		intVarCount = 0;
		doubleVarCount = 0;
		stringVarCount = 0;

		// The stack may hold up to three values per int slot, one of each type, so each value
		// array fills no faster than the stack.
		opCapacity = intVarCapacity * 3;

		opTypes = new int[opCapacity];
		opIndexes = new int[opCapacity];
		opNames = new String[opCapacity];

		opCount = 0;
		errorCode = 0;

		text = "";
		rest = "";
		statementEnd = 0;
		
		arrayIndex = 0;

		intArrayCapacity = 10;
		doubleArrayCapacity = 10;
		stringArrayCapacity = 10;
		
		intArray = new int[intArrayCapacity];
		doubleArray = new double[doubleArrayCapacity]; 
		stringArray = new String[stringArrayCapacity];
		
	}
	
	//
	// массивы
	//
	
	/**
	* Изменить размер целочисленного массива
	* 
	* @param n - новый размер массива
	*/
	
	public final void setIntArraySize(int n) {
		if (n>0) {
			intArrayCapacity = n;
			intArray = new int[intArrayCapacity];
		}
	}
	
	/**
	* Изменить размер дробного массива
	* 
	* @param n - новый размер массива
	*/
	
	public final void setDoubleArraySize(int n) {
		if (n>0) {
			doubleArrayCapacity = n;
			doubleArray = new double[doubleArrayCapacity]; 
		}
	}
	
	/**
	* Изменить размер строкового массива
	* 
	* @param n - новый размер массива
	*/
	
	public final void setStringArraySize(int n) {
		if (n>0) {
			stringArrayCapacity = n;
			stringArray = new String[stringArrayCapacity];
		}
	}
	
	/**
	* Изменить индекс массива
	* 
	* @param n - новый индекс массива
	*/
	
	private void setArrayIndex(int n) {
		// Negative indexes are ignored and the old index stays current.
		if (n>=0) {
			arrayIndex = n;
		}
	}
	
	//
	// метки
	//

	/**
	 * Добавить метку. <br>
	 * При переполнении таблицы меток возникает ошибка <i>errorCode=1</i>
	 * 
	 * @param labelName
	 *            имя метки
	 * @param labelPosition
	 *            позиция метки в тексте
	 * 
	 */
	private void addSymbol(String labelName, int labelPosition) {
		if (symbolCount < symbolCapacity) {
			symbolNames[symbolCount] = labelName;
			symbolValues[symbolCount] = labelPosition;
			symbolCount++;
		} else {
			// The label is dropped; later lookups of it return -1.
			errorCode = 1;
		}
	}

	/**
	 * Найти метку по имени.
	 * 
	 * @param labelName
	 *            имя метки
	 * 
	 * @return позиция метки. Если метка не найдена возвращается -1.
	 */

	public final int findSymbol(String labelName) {
		for (int i = 0; i < symbolCount; i++) {
			if (symbolNames[i].equals(labelName)) {
				return symbolValues[i];
			}
		}

		return -1;
	}

	/**
	 * Возвратить и сбросить код ошибки
	 * 
	 * @return код ошибки
	 */
	public final int takeError() {

		int tmp = errorCode;
		errorCode = 0; // сброс кода

		return tmp;

	}

	//
	// Типы данных
	//

	/**
	 * Тип элемента в вершине стека.
	 * 
	 * @return <ul>
	 *         <li>0 - если стек пуст
	 *         <li>1 - если в вершине целочисленное значение без имени
	 *         <li>2 - если в вершине дробное значение без имени
	 *         <li>3 - если в вершине строковое значение без имени
	 *         <li>4 - если в вершине целочисленное значение с именем
	 *         <li>5 - если в вершине дробное значение с именем
	 *         <li>6 - если в вершине строковое значение с именем
	 *         <li>7, 8 - если в вершине маркер программного блока
	 * </ul>
	 */
	public final int peekOpType() {
		// 0 means an empty stack and never a real type.
		if (opCount > 0) {
			return opTypes[opCount - 1];
		} else {
			return 0;
		}
	}

	/**
	 * Удалить элемент из стека. Связь с индексом для возможности повторных
	 * ссылок на отвязанный элемент стека сохраняется.<br>
	 * При уходе счетчика значений ниже нуля <i>errorCode</i> принимает значение 4, 5 или 6.<br>
	 * При опустошении стека <i>errorCode</i> принимает значение 7.
	 */
	public final void popOp() {
		int opType;
		if (opCount > 0) {
			opCount--;

			opType = opTypes[opCount];

			// Block markers (7 and 8) keep their values in intVars, so they free an int slot too.
			if (opType == 1 || opType == 4 || opType == 7 || opType == 8) {
				intVarCount--;
				// Clamping keeps the counter usable for the next push even after the underflow
				// error is set.
				if (intVarCount < 0) {
					intVarCount = 0;
					errorCode = 4;
				}
			}

			if (opType == 2 || opType == 5) {
				doubleVarCount--;
				if (doubleVarCount < 0) {
					doubleVarCount = 0;
					errorCode = 5;
				}
			}

			if (opType == 3 || opType == 6) {
				stringVarCount--;
				if (stringVarCount < 0) {
					stringVarCount = 0;
					errorCode = 6;
				}
			}

		} else {
			errorCode = 7;
		}
	}

	/**
	 * Определить тип значения в ячейке стека.
	 * 
	 * <ul>
	 * <li>0 - если ячейка не найдена
	 * <li>1 - целочисленное значение без имени
	 * <li>2 - дробное значение без имени
	 * <li>3 - строковое значение без имени
	 * <li>4 - целочисленное значение с именем или ячейка -2 (массив 'im')
	 * <li>5 - дробное значение с именем или ячейка -3 (массив 'dm')
	 * <li>6 - строковое значение с именем или ячейка -4 (массив 'sm')
	 * <li>7, 8 - маркер программного блока
	 * </ul>
	 * 
	 * @param i
	 *            номер ячейки стека
	 * @return номер типа данных
	 */
	public final int getOpType(int i) {

		// Negative cells stand for the current element of one of the arrays im, dm and sm. -1 is
		// not found and gives 0.
		if (i >= 0) {
			return opTypes[i];
		} else if (i == -2) {
			return 4;
		} else if (i == -3) {
			return 5;
		} else if (i == -4) {
			return 6;
		} else {
			return 0;
		}
	}

	//
	// целочисленные операции
	//

	/**
	 * Получить целочисленное значение из ячейки стека. Тип данных не
	 * проверяется. Вызывать только после getOpType.
	 * 
	 * @param i
	 *            номер ячейки стека
	 * @return целочисленное значение
	 */
	public final int getIntValue(int i) {
		if (i >= 0) {
			// The stack cell is not bounds checked; i must be below opCount.
			return intVars[opIndexes[i]];
		} else if (i == -2) {
			// An index past the array end reads as 0 and writes are dropped. The same rule holds
			// for the double and string arrays.
			if (arrayIndex<intArrayCapacity) { return intArray[arrayIndex]; }
		}
			return 0;
	}

	/**
	 * Установить целочисленное значение. Ячейка -2 обозначает элемент
	 * целочисленного массива.
	 * 
	 * @param i
	 *            номер ячейки стека
	 * @param n
	 *            значение
	 */
	public final void setIntValue(int i, int n) {
		if (i >= 0) {
			intVars[opIndexes[i]] = n;
		}
		
		if (i == -2) {
			if (arrayIndex<intArrayCapacity) { intArray[arrayIndex] = n; }
		}
	}

	//
	// дробные операции
	//

	/**
	 * Получить дробное значение из ячейки стека. Тип данных не проверяется.
	 * Вызывать только после getOpType.
	 * 
	 * @param i
	 *            номер ячейки стека
	 * @return дробное значение
	 */
	public final double getDoubleValue(int i) {
		if (i >= 0) {
			return doubleVars[opIndexes[i]];
		} else if (i == -3) {
			if (arrayIndex<doubleArrayCapacity) { return doubleArray[arrayIndex]; }
		}
		
		return 0;
	}

	/**
	 * Установить дробное значение. Ячейка -3 обозначает элемент дробного
	 * массива.
	 * 
	 * @param i
	 *            номер ячейки стека
	 * @param d
	 *            значение
	 */
	public final void setDoubleValue(int i, double d) {
		if (i >= 0) {
			doubleVars[opIndexes[i]] = d;
		}
		
		if (i == -3) {
			if (arrayIndex<doubleArrayCapacity) { doubleArray[arrayIndex] = d; }
		}
	}

	//
	// строковые операции
	//

	/**
	 * Получить строковое значение из ячейки стека. Тип данных не проверяется.
	 * Вызывать только после getOpType.
	 * 
	 * @param i
	 *            номер ячейки стека
	 * @return строковое значение
	 */
	public final String getStringValue(int i) {
		if (i >= 0) {
			return stringVars[opIndexes[i]];
		} else if (i == -4) {
			if (arrayIndex<stringArrayCapacity) { return stringArray[arrayIndex]; }
		}
		
		return "";
	}

	/**
	 * Установить строковое значение. Ячейка -4 обозначает элемент строкового
	 * массива.
	 * 
	 * @param i
	 *            номер ячейки стека
	 * @param s
	 *            значение
	 */

	private void setStringValue(int i, String s) {
		if (i >= 0) {
			stringVars[opIndexes[i]] = s;
		}
		
		if (i == -4) {
			if (arrayIndex<stringArrayCapacity) { stringArray[arrayIndex] = s; }
		}
	}

	//
	// поместить данные в стек
	//

	/**
	 * Поместить целочисленное значение с именем в стек.
	 * 
	 * @param s
	 *            имя
	 * @param n
	 *            значение
	 */

	public final void pushInt(String s, int n) {
		if (intVarCount < intVarCapacity && opCount < opCapacity) {
			opNames[opCount] = new String(s);
			// Named values take type code plus 3, so 1..3 are unnamed and 4..6 are named. An empty
			// name makes the value unnamed.
			int shift = 3;
			if (s.equals("")) {
				shift = 0;
			}
			opTypes[opCount] = 1 + shift;
			opIndexes[opCount] = intVarCount;
			intVars[intVarCount] = n;
			opCount++;
			intVarCount++;
		} else {
			// On overflow nothing is pushed and the stack is left as it was.
			errorCode = 11;
		}
	}

	/**
	 * Поместить дробное значение с именем в стек.
	 * 
	 * @param s
	 *            имя
	 * @param d
	 *            значение
	 */

	public final void pushDouble(String s, double d) {
		if (doubleVarCount < intVarCapacity && opCount < opCapacity) {
			opNames[opCount] = new String(s);
			int shift = 3;
			if (s.equals("")) {
				shift = 0;
			}
			opTypes[opCount] = 2 + shift;
			opIndexes[opCount] = doubleVarCount;
			doubleVars[doubleVarCount] = d;
			opCount++;
			doubleVarCount++;
		} else {
			errorCode = 12;
		}
	}

	/**
	 * Поместить строковое значение с именем в стек.
	 * 
	 * @param s
	 *            имя
	 * @param v
	 *            значение
	 */
	public final void pushString(String s, String v) {
		if (stringVarCount < intVarCapacity && opCount < opCapacity) {

			opNames[opCount] = new String(s);
			int shift = 3;
			if (s.equals("")) {
				shift = 0;
			}
			opTypes[opCount] = 3 + shift;
			opIndexes[opCount] = stringVarCount;
			stringVars[stringVarCount] = v;
			opCount++;
			stringVarCount++;

		} else {
			errorCode = 13;
		}
	}

	/**
	 * Поместить безымянное целочисленное значение в стек.
	 * 
	 * @param n
	 *            целочисленное значение
	 */
	public final void pushUnnamedInt(int n) {
		// Unlike the named pushes these do no capacity check, so an overflow throws
		// ArrayIndexOutOfBoundsException instead of setting an error code.
		opTypes[opCount] = 1;
		opIndexes[opCount] = intVarCount;
		opNames[opCount] = "";
		intVars[intVarCount] = n;
		opCount++;
		intVarCount++;
	}

	/**
	 * Внутренняя функция извлечения целочисленных данных со сдвигом. Указывает
	 * на позицию в стеке сверх последнего элемента.
	 * 
	 * @param remove
	 *            удалять значение после извлечения
	 * @param index
	 *            позиция
	 * @return значение из стека
	 */
	private int readInt(boolean remove, int index) {
		int opType;
		// index points one past the cell to read, so opCount reads the top. Only unnamed cells
		// (1..3) are converted; anything else gives 0 and nothing is removed.
		opType = getOpType(index - 1);
		if (opType == 1) {
			if (remove) {
				// Removing only lowers the counters. The slot keeps its value until the next push
				// of that type writes over it.
				intVarCount--;
				opCount--;
			}
			return getIntValue(index - 1);
		}
		if (opType == 2) {
			if (remove) {
				doubleVarCount--;
				opCount--;
			}
			// The cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
			return (int) getDoubleValue(index - 1);
		}
		if (opType == 3) {
			if (remove) {
				stringVarCount--;
				opCount--;
			}
			// A string that is not an integer throws NumberFormatException, which is not caught
			// here.
			return Integer.parseInt(getStringValue(index - 1));
		}
		return 0;
	}

	/**
	 * Получить целочисленное значение из стека и удалить его.
	 * 
	 * @return целочисленное значение из стека
	 */
	public final int popInt() {
		return readInt(true, opCount);
	}

	/**
	 * Получить дробное значение из стека и удалить его.
	 * 
	 * @return значение дробного типа
	 */

	public final double popDouble() {
		return readDouble(true, opCount);
	}

	/**
	 * Получить строковое значение из стека и удалить его.
	 * 
	 * @return строковое значение
	 */

	public final String popString() {
		return readString(true, opCount);
	}

	/**
	 * Поместить безымянное дробное значение в стек.
	 * 
	 * @param d
	 *            значение
	 */
	public final void pushUnnamedDouble(double d) {
		opTypes[opCount] = 2;
		opIndexes[opCount] = doubleVarCount;
		opNames[opCount] = "";
		doubleVars[doubleVarCount] = d;
		opCount++;
		doubleVarCount++;
	}

	/**
	 * Внутренняя функция извлечения дробных данных со сдвигом. Указывает на
	 * позицию в стеке сверх последнего элемента.
	 * 
	 * @param remove
	 *            удалять значение после извлечения
	 * @param index
	 *            позиция
	 * @return значение
	 */
	private double readDouble(boolean remove, int index) {
		int opType;
		opType = getOpType(index - 1);
		if (opType == 1) {
			if (remove) {
				intVarCount--;
				opCount--;
			}
			return getIntValue(index - 1);
		}
		if (opType == 2) {
			if (remove) {
				doubleVarCount--;
				opCount--;
			}
			return getDoubleValue(index - 1);
		}
		if (opType == 3) {
			if (remove) {
				stringVarCount--;
				opCount--;
			}
			return Double.parseDouble(getStringValue(index - 1));
		}
		return 0;
	}

	/**
	 * Поместить безымянное строковое значение в стек.
	 * 
	 * @param s
	 *            значение
	 */

	public final void pushUnnamedString(String s) {
		opTypes[opCount] = 3;
		opIndexes[opCount] = stringVarCount;
		opNames[opCount] = "";
		stringVars[stringVarCount] = s;
		opCount++;
		stringVarCount++;
	}

	/**
	 * Внутренняя функция извлечения строковых данных со сдвигом. Указывает на
	 * позицию в стеке сверх последнего элемента.
	 * 
	 * @param remove
	 *            удалять значение после извлечения
	 * @param index
	 *            позиция
	 * @return значение
	 */
	private String readString(boolean remove, int index) {
		int opType;
		opType = getOpType(index - 1);
		if (opType == 1) {
			if (remove) {
				intVarCount--;
				opCount--;
			}
			return Integer.toString(getIntValue(index - 1));
		}
		if (opType == 2) {
			if (remove) {
				doubleVarCount--;
				opCount--;
			}
			return Double.toString(getDoubleValue(index - 1));
		}
		if (opType == 3) {
			if (remove) {
				stringVarCount--;
				opCount--;
			}
			return getStringValue(index - 1);
		}
		return "";
	}

	/**
	 * Получить значение токена. Результат помещается в стек.
	 * 
	 * @param token
	 *            токен (слово)
	 */
	public final void evalToken(String token) {
		int tokenType = classifyToken(token);
		int opType;
		if (tokenType == 1) {
			pushUnnamedInt(Integer.parseInt(token));
		}
		if (tokenType == 2) {
			pushUnnamedDouble(Double.parseDouble(token));
		}
		if (tokenType == 3) {
			pushUnnamedString(stripQuotes(token));
		}
		if (tokenType == 4) {
			// A variable's value is copied to the top as an unnamed value, so later arithmetic on
			// the top leaves the variable as it was.
			int i = findVar(token);
			opType = getOpType(i);
			if (opType == 4) {
				pushUnnamedInt(getIntValue(i));
			}
			if (opType == 5) {
				pushUnnamedDouble(getDoubleValue(i));
			}
			if (opType == 6) {
				pushUnnamedString(getStringValue(i));
			}
		}
	}

	/**
	 * Присвоить значение переменной. <br>
	 * При присвоении значения из стека оно удаляется
	 * 
	 * @param var
	 *            имя переменной
	 * @param remove
	 *            удаление значения с вершины стека
	 * @param index
	 *            позиция значения в сверх вершины
	 */
	private void assignVar(String var, boolean remove, int index) {
		// Only unnamed values can be assigned, and the target must be a named variable or an array
		// element.
		int valueType = getOpType(index - 1);
		if (valueType > 0 && valueType < 4) {
			int tokenType = classifyToken(var);
			if (tokenType == 4) {
				int cell = findVar(var);
				int cellType = getOpType(cell);
				if (cellType == 4) {
					// The target type wins: assigning the string "5" to an int variable parses it,
					// and assigning 2.5 to it stores 2.
					setIntValue(cell, readInt(remove, index));
				}
				if (cellType == 5) {
					setDoubleValue(cell, readDouble(remove, index));
				}
				if (cellType == 6) {
					setStringValue(cell, readString(remove, index));
				}
			}
		}
	}

	public final void assignTop(String var) {
		// The value is taken off the stack, unlike assignBlockResult.
		assignVar(var, true, opCount);
	}

	/**
	 * Искать переменную в стеке.
	 * 
	 * @param var
	 *            имя переменной
	 * @return номер ячейки. Если переменная не найдена, возвращается -1
	 */
	public final int findVar(String var) {
		int i;
		// The search runs from the top down, so the newest variable with a given name hides older
		// ones.
		for (i = opCount - 1; i >= 0; i--) {
			if (opTypes[i] > 3 && opTypes[i] < 7) {
				if (opNames[i].equals(var)) {
					return i;
				}
			}
		}
		// Any name that starts with im, dm or sm and is not a stack variable means the current
		// element of that array, e.g. "imx" maps to -2.
		if (var.indexOf("im") == 0) {
			return -2;
		}

		if (var.indexOf("dm") == 0) {
			return -3;
		}

		if (var.indexOf("sm") == 0) {
			return -4;
		}
		return -1;
	}

	/**
	 * Поместить в стек маркер программного блока: элемент типа 8 с позицией
	 * маркера в стеке и элемент типа 7 с концом текущей строки программы.
	 * 
	 * @return номер верхней ячейки стека
	 */

	public final int pushBlock() {
		// Pushes two cells without a capacity check. The type 8 cell stores its own stack position
		// and the type 7 cell stores statementEnd, taken before the push.
		opTypes[opCount] = 8;
		opIndexes[opCount] = intVarCount;
		intVars[intVarCount] = opCount;
		intVarCount++;
		opCount++;

		opTypes[opCount] = 7;
		opIndexes[opCount] = intVarCount;
		intVars[intVarCount] = statementEnd;
		intVarCount++;
		opCount++;

		return (opCount - 1);
	}

	/**
	 * Вызвать процедуру, имя которой - следующее слово строки <i>rest</i>.
	 * Остальные слова вычисляются как аргументы, в стек помещается маркер
	 * блока, а конец строки переносится на метку процедуры.
	 * 
	 * @return номер верхней ячейки маркера блока. Если метка не найдена,
	 *         ничего не вызывается и возвращается -2.
	 */

	public final int callNamedProcedure() {
		int position = findSymbol(nextWord());
		if (position < 0) {
			return -2;
		}
		evalAll();
		int frame = pushBlock();
		statementEnd = position;
		return frame;
	}

	/**
	 * Присвоить переменной значение из позиции, сохраненной в последнем маркере
	 * блока, без его удаления, и сдвинуть эту позицию вниз.
	 * 
	 * @param variableName
	 *            имя переменной
	 */

	public final void assignBlockResult(String variableName) {
		int index;
		// Finds the nearest block marker from the top. With none, nothing is assigned.
		for (index = opCount - 1; index >= 0; index--) {
			if (opTypes[index] == 8) {
				break;
			}
		}
		if (index >= 0) {
			// The stored position is used as a one past index, so the first call reads the cell
			// just below the marker. Each call then moves one cell down, e.g. with the marker at 5
			// it reads 4, then 3.
			int start = intVars[opIndexes[index]];
			assignVar(variableName, false, start);
			intVars[opIndexes[index]] = start - 1;
		}
	}

	//
	// Работа с исходным текстом программы
	//

	/**
	 * Добавить строку в конец программы.
	 * 
	 * @param s
	 *            строка, добавляемая к тексту программы
	 */
	public final void appendText(String s) {
		text = text + s;
	}

	/**
	 * Получить длину исходного текста программы.
	 * 
	 * @return длина текста программы
	 */

	public final int getTextLength() {
		return text.length();
	}

	/**
	 * Установить исходный текст программы.
	 * 
	 * @param s
	 *            текст программы
	 */
	public final void setText(String s) {
		text = s;
	}

	/**
	 * Получить текст исходной программы.
	 * 
	 * @return текст программы
	 */
	public final String getText() {
		return text;
	}

	//
	// Работа со строками
	//

	/**
	 * Прочитать строку из текста программы. <br>
	 * Для чтения применяется стандартный разделитель строк - ";" (точка с
	 * запятой). Функция автоматически обрезает все пробелы и перенесения строк
	 * в начале и конце прочитанной строки. <br>
	 * При отсутствии разделителя строк устанавливается код ошибки 8. При
	 * попытке прочитать пустую строку устанавливается код ошибки 9.
	 * 
	 * @param startPosition
	 *            позиция чтения
	 * @return прочитанная строка
	 */

	public final String readStatement(int startPosition) {
		int statementStart = startPosition;
		int separator = text.indexOf(";", statementStart);
		statementEnd = separator + 1;
		if (separator < 0) {
			// With no ';' left the rest of the text is passed over, so loops that step with
			// getStatementEnd end at the text's end.
			statementEnd = text.length();
			errorCode = 8;
			return "";
		}
		String tempStatement = text.substring(statementStart, separator);
		// len is the index of the last character. A statement made only of spaces ends with from
		// greater than to and gives error 9.
		int len = (separator - statementStart - 1);
		int from;
		char c;
		for (from = 0; from <= len; from = from + 1) {
			c = tempStatement.charAt(from);
			if (c != ' ' && c != '\n' && c != '\r') {
				break;
			}
		}
		int to;
		// Stops at 0 without testing character 0, which the first loop has tested.
		for (to = (separator - statementStart - 1); to > 0; to--) {
			c = tempStatement.charAt(to);
			if (c != ' ' && c != '\n' && c != '\r') {
				break;
			}
		}
		if (from > to) {
			errorCode = 9;
			return "";
		}
		return tempStatement.substring(from, to + 1);
	}

	/**
	 * Получить позицию конца строки, прочитанной из кода программы.
	 * 
	 * @return позиция конца строки в программе.
	 * 
	 */
	public final int getStatementEnd() {
		return statementEnd;
	}

	/**
	 * Установить позицию конца строки, прочитанной из кода программы.
	 * 
	 * @param n
	 *            конец строки
	 */
	public final void setStatementEnd(int n) {
		statementEnd = n;
	}

	//
	// Работа с разбираемой строкой
	//

	/**
	 * Извлечь первое слово из строки. Для выделения слова используется пробел.
	 * Если отсутствуют пробелы, возвращается вся текущая строка.
	 * 
	 * @param line
	 *            текущая строка
	 * @return первое слово
	 */

	public final String takeFirstWord(String line) {
		int separator;
		// Splits at the first space only. Quotes are not checked here, unlike nextWord.
		separator = line.indexOf(" ");
		int length = line.length();
		if (separator < 0) {
			rest = "";
			return line;
		}
		rest = line.substring(separator + 1, length);
		return line.substring(0, separator);
	}

	/**
	 * Определить наличие остатка.
	 * 
	 * @return false - остаток пуст<br>
	 *         true - остаток непустой
	 */
	public final boolean hasRest() {
		if (!rest.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Найти в остатке строки первый пробел вне кавычек. При незакрытой
	 * кавычке возникает ошибка <i>errorCode=10</i>
	 * 
	 * @return позиция первого пробела, если разделитель не найден возвращается \'-1\'
	 */
	private int findFirstSpace() {
		boolean shield = false;
		int firstSpace = -1;
		int len = rest.length();
		for (int i = 0; i < len; i++) {
			char c = rest.charAt(i);
			// Each double quote flips quoting, so spaces inside "a b" do not split words.
			if (c == '"') {
				shield = !shield;
			}
			if (c == ' ') {
				if (!shield) {
					firstSpace = i;
					break;
				}
			}
		}
		if (shield == true) {
			errorCode = 10;
		}
		return firstSpace;
	}

	/**
	* Извлечь следующее слово из строки <i>rest</i>. <br>
	* Из <i>rest</i> данное слово будет удалено. <br>
	* Если разделитель ненайден (это значит что данное слово последнее), возвращается весь <i>rest</i> и строка <i>rest</i> зачищается (при этом <i>hasRest</i> = false).
	* 
	* @return слово
	*/

	public final String nextWord() {
		int firstSpace = findFirstSpace();
		String word = rest;
		if (firstSpace < 0) {
			rest = "";
			// An unclosed quote throws away the rest of the line and returns an empty word.
			if (errorCode == 10) {
				return "";
			} else {
				return word;
			}
		}
		word = rest.substring(0, firstSpace);
		rest = rest.substring(firstSpace + 1, rest.length());

		return word;
	}

	/**
	 * Получить остаток строки <i>rest</i>.
	 * 
	 * @return остаток строки
	 */

	public final String getRest() {
		return rest;
	}

	//
	// синтаксический анализ
	//

	/**
	 * Определить тип токена. Индекс массива в квадратных скобках вычисляется
	 * и становится текущим индексом массива.
	 * 
	 * @param token
	 *            разбираемое слово (токен)
	 * @return тип токена:
	 *         <ul>
	 *         <li>1 - целое (int)
	 *         <li>2 - дробное (double)
	 *         <li>3 - строка в кавычках (\'"\')
	 *         <li>4 - имя переменной
	 *         <li>0 - ненайдено
	 *         </ul>
	 */

	public final int classifyToken(String token) {
		int kind = 0;
		// An empty token (after an unclosed quote or two spaces in a row) is not found.
		if (token.equals("")) {
			return kind;
		}
		char c = token.charAt(0);
		// A leading '-' is taken as a number; "-" on its own parses as neither and gives 0.
		if (c >= '0' && c <= '9' || c == '-') {
			try {
				Integer.parseInt(token);
				kind = 1;
			} catch (NumberFormatException e) {
				try {
					Double.parseDouble(token);
					kind = 2;
				} catch (NumberFormatException e2) {
					;
				}
			}
		} else {
			if (c == '\"') {kind = 3;} else {
				// * начало условия для обработки массивов
					int openBracket = token.indexOf('[');

					if (openBracket >= 0) {
						int closeBracket = token.lastIndexOf(']');
    				if (closeBracket > openBracket) {
						// The bracket contents are evaluated on the stack and popped as the new
						// current array index, e.g. "im[3]" sets the index to 3. Only the name
						// before '[' is looked up.
						evalToken (token.substring(openBracket+1,closeBracket));
						int index = popInt();
						setArrayIndex(index);
				}
				token = token.substring(0,openBracket);
			}
				// * конец условия для обработки массивов
				
				int nameIndex = findVar(token);
				if (nameIndex != -1) {
					kind = 4;
				}
			}
		}
		return kind;
	}
	
	/**
	 * Узнать глубину стека.
	 * 
	 * @return количество значений в стеке
	 */

	public final int getOpCount() {
		return opCount;
	}

	/**
	 * Оценить все выражение в строке <i>rest</i>.
	 */
	
	public final void evalAll() {
		while (hasRest()) {
			String token = nextWord();
			evalToken(token);
		}
	}

	/**
	 * Отбросить кавычки у переданной строки в виде параметра.
	 * 
	 * @param s
	 *            строка с кавычками
	 * @return отрезанный текст
	 */
	public static String stripQuotes(String s) {
		// Takes off the first and last character whatever they are. Strings shorter than 2
		// characters throw.
		return (s.substring(1, s.length() - 1));
	}

	//
	// служебные функции
	//

	/**
	 * Собрать все метки в таблицу символов.
	 */
	public final void collectLabels() {
		String word;
		String stmt;
		int i = 0;
		int textLength = getTextLength();
		// The table is rebuilt from scratch, so calling this again after editing the text does not
		// duplicate labels.
		symbolCount = 0;
		while (i < textLength) {
			stmt = readStatement(i);
			word = takeFirstWord(stmt);
			if (word.equals("label") || word.equals("proc")) {
				word = nextWord();
				// Stores the start of the statement holding the label, so a jump goes back to that
				// statement.
				addSymbol(word, i);
			}
			i = getStatementEnd();
		}
	}

	/**
	 * Only counters are cleared, not the value arrays. Array contents, the array index and the
	 * array sizes survive a reset.
	 */
	public final void reset() {
		symbolCount = 0;
		intVarCount = 0;
		doubleVarCount = 0;
		stringVarCount = 0;
		opCount = 0;
		errorCode = 0;
		text = "";
		rest = "";
		statementEnd = 0;

	}

	/**
	 * Функция для тестирования. Возвращает следующую строку:
	 * <ul>
	 * <li>Глубина стека
	 * <li>Количество целочисленных значений на стеке
	 * <li>Количество дробных значений на стеке
	 * <li>Количество строковых значений на стеке
	 * </ul>
	 * 
	 * @return служебная строка
	 */
	public final String stateSummary() {
		return Integer.toString(opCount) + " "
				+ Integer.toString(intVarCount) + " "
				+ Integer.toString(doubleVarCount) + " "
				+ Integer.toString(stringVarCount);
	}

}
