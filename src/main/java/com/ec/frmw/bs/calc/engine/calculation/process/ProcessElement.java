/*
 * Runs the element's registered calculation, either once or once for each combination of values
 * drawn from the sets named in its iterations. Each run gets its own child context and sub-logger,
 * and the sub-logger is merged back into the parent process logger even when the run fails. For
 * iterated runs, eval creates named iterators in the context's iterator cache, writes the current
 * combination into them before each run, and removes them at the end. registerTransition links at
 * most one successor element and rejects any decision value.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.IteratorCache;
import com.ec.frmw.bs.calc.common.SetCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.calculation.logger.CalculationLogger;
import com.ec.frmw.bs.calc.engine.calculation.logger.ProcessCalculationLogger;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The specification for a process element.
 *
 *
 */
public class ProcessElement extends ProcessElementBase
{
    /**
     * The single successor, set by registerTransition; it stays null until then, so getNextElement
     * returns null for an unlinked element.
     */
    private IProcessElement nextElement;

    private List<ProcessElementIteration> iterations = null;

    /**
     *
     *
     * @param objectId
     * @param code
     * @param name
     * @param iterations
     */
    public ProcessElement(String objectId, String code, String name, List<ProcessElementIteration> iterations)
    {
        super(objectId, code, name);
        this.nextElement = null;

        // A null list becomes an empty one, so eval can branch on size alone. A non-null list is
        // stored as given, so changes the caller makes later show up here.
        this.iterations = iterations != null ? iterations : new ArrayList<ProcessElementIteration>();
    }

    /** {@inheritDoc} */
    @Override
    public IProcessElement getNextElement()
    {
        return nextElement;
    }

    /** {@inheritDoc} */
    public boolean isEntryElement()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void eval(ExecutionContext ctx) throws CalculationException
    {
        // An element without a registered implementation has nothing to run, and returns before
        // any step is logged.
        ICalculation impl = this.getImplementation();
        if (impl == null)
        {
            return; // no need for eval
        }

        // The cast requires the context's logger to be a ProcessCalculationLogger; any other
        // logger type throws ClassCastException.
        ProcessCalculationLogger logger = (ProcessCalculationLogger)ctx.getLogger();
        String childName = impl.getName();
        // Builds the log label. For example, element "Step A" with calculation "Calc X" gives
        // "Step A [Calc X]", while equal names keep just "Step A".
        if (!name.equals(childName))
        {
            childName = name + " [" + childName + "]";
        }


        // With no iterations the calculation runs exactly once.
        if (iterations.size() == 0)
        {
            logger.addStep(childName, null);

            ExecutionContext childCtx = ctx.createChildContext(impl, childName);

            // The child context is created first because its log profile is passed to the new
            // sub-logger.
            CalculationLogger childLogger = logger.addSubCalculation(childName, impl.getType(), null, ctx.getIterators(), childCtx.getLogProfile());
            try
            {
                childCtx.setLogger(childLogger);

                registerLocalVariables(childCtx);
                impl.execute(childCtx);
            }
            finally
            {
                // Merging in finally keeps the child's log entries even when execute throws,
                // before the exception propagates.
                logger.mergeChild(childLogger);
            }
        }
        else
        {
            IteratorCache iterCache = ctx.getIteratorCache();
            SetCache setCache = ctx.getSetCache();

            NestedProcessElementIterator procElmIter = new NestedProcessElementIterator();

            // For each iteration, this resolves its set as a list (in grouped-version form when
            // getGroupVersions is true), creates the iterator in the cache, and registers the list
            // with the nested iterator.
            for (ProcessElementIteration iteration : iterations)
            {
                String iteratorName = iteration.getIteratorName();
                String setName = iteration.getSetName();
                SetValue elementSet = setCache.getSet(setName).toSetValue();
                List<CalculationValue> elements = iteration.getGroupVersions() ? elementSet.asListWithGroupedVersions() : elementSet.asList();

                iterCache.createIterator(iteration.getIteratorName());
                procElmIter.addIteration(iteratorName, setName, elements);
            }

            logger.addStep(childName, iterations);
            while (procElmIter.hasNext())
            {
                // Each next() yields a map from iterator name to the value for this combination.
                IteratorValueByName map = procElmIter.next();

                Set<String> names = map.keySet();
                Iterator<String> it = names.iterator();
                while (it.hasNext())
                {
                    String name = it.next();
                    CalculationValue value = map.get(name);
                    // Values are written into the iterator cache before the child context is
                    // created, so the run and ctx.getIterators() below both see this combination.
                    iterCache.setIteratorValue(name, value);
                }

                // A fresh child context and sub-logger are built for every combination, so runs
                // share no context state here.
                ExecutionContext childCtx = ctx.createChildContext(impl, childName);

                CalculationLogger childLogger = logger.addSubCalculation(childName, impl.getType(), iterations, ctx.getIterators(), childCtx.getLogProfile());
                try
                {
                    childCtx.setLogger(childLogger);

                    registerLocalVariables(childCtx);
                    impl.execute(childCtx);
                }
                finally
                {
                    logger.mergeChild(childLogger);
                }
            }

            // Removes every iterator created above once all combinations have run.
            for (int i = 0; i < iterations.size(); i++)
            {
                iterCache.destroyIterator(iterations.get(i).getIteratorName());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void registerTransition(IProcessElement nextElement, String decisionValue) throws CalculationException
    {
        // Null, empty or whitespace-only decision values are accepted; anything else is a
        // configuration error.
        if (decisionValue != null && decisionValue.trim().length() > 0)
        {
            throw new InvalidConfigurationException("Non-null decision value detected for ProcessElement transition (Decision Value '" + decisionValue + "').");
        }

        // Registering the same successor again is allowed and has no effect; a different second
        // successor throws.
        if (this.nextElement != null && this.nextElement != nextElement)
        {
            throw new InvalidConfigurationException("Attempt to add multiple transitions from a ProcessElement. ");
        }

        this.nextElement = nextElement;
    }

    /**
     * @return the iterations
     */
    @Override
    public List<ProcessElementIteration> getIterations()
    {
        // Returns the stored list itself, not a copy.
        return iterations;
    }
}
